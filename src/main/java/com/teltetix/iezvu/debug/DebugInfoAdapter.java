/*
 * Feeds a RecyclerView with debug entries from the history string kept by DebugHistory. The
 * constructor and clearItems both rebuild the in-memory list through loadItems, which shows the
 * stored JSON array in reverse order. onCreateViewHolder inflates a row and onBindViewHolder
 * copies one entry's title, time and content into it.
 */
package com.teltetix.iezvu.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.google.gson.Gson;

import app.common.DebugHistory;

import com.teltetix.iezvu.debug.DebugInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DebugInfoAdapter extends RecyclerView.Adapter<DebugInfoAdapter.DebugInfoViewHolder> {

	private ArrayList<DebugInfo> items = new ArrayList<>();
	private final Context context;

	public DebugInfoAdapter(Context context) {
		this.context = context;
		loadItems(context);
	}

	
	/**
	 * Walks the array from its last index down to 0, so the last stored element becomes row 0:
	 * stored A, B, C gives rows C, B, A. Each element is a JSON string decoded by Gson. An empty
	 * history leaves the list empty, and a JSONException stops parsing but keeps the entries
	 * already added.
	 */
	private void loadItems(Context context){
		items.clear();
		String cachedHistory = DebugHistory.getHistory(context);
		if(!cachedHistory.isEmpty()){
			Gson gson = new Gson();
			try {
				JSONArray historyArray = new JSONArray(cachedHistory);
				for(int index = historyArray.length() - 1; index >= 0; index--){
					DebugInfo di = gson.fromJson(historyArray.getString(index), DebugInfo.class);
					items.add(di);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores an empty history string, reloads from it and asks the RecyclerView to rebind every
	 * row.
	 */
	public void clearItems(){
		DebugHistory.setHistory(context,"");
		loadItems(context);
		this.notifyDataSetChanged();
	}
	
	@Override
	public void onBindViewHolder(DebugInfoViewHolder holder, int position) {
		DebugInfo item = items.get(position);

		holder.titleView.setText(item.getTitle());
		holder.timeView.setText(item.getTime());
		holder.contentView.setText(item.getContent());
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public DebugInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.debug_info_item, parent, false);
		return new DebugInfoViewHolder(view);
	}

	public class DebugInfoViewHolder extends RecyclerView.ViewHolder {

		TextView titleView;
		TextView timeView;
		TextView contentView;

		public DebugInfoViewHolder(View view) {
			super(view);
			this.titleView = (TextView) view.findViewById(R.id.tv_debuginfo_title);
			this.timeView = (TextView) view.findViewById(R.id.tv_debuginfo_time);
			this.contentView = (TextView) view.findViewById(R.id.tv_debuginfo_content);
		}
	}

}
