/*
 * Fragment that gets a remote display connection from RemoteDisplayManager using the server
 * version, address and port passed in its arguments, then shows that connection's region count and
 * layout index as text and an image. It registers itself as the connection's listener, so connect,
 * layout and region events redraw the status. In onDestroyView it unregisters and releases the
 * connection. The select-layout button hands the fragment to an optional LayoutSelectListener.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;
import com.teltetix.stream.MultiRegionsStatus;
import com.teltetix.stream.RemoteDisplayConnection;
import com.teltetix.stream.RemoteDisplayManager;

public class MultiRegionsDisplayStatus extends Fragment implements
		RemoteDisplayConnection.ConnectionListener {
	private RemoteDisplayConnection client;
	private MultiRegionsStatus status;
	private TextView statusText;
	private ImageView statusImage;
	private LayoutSelectListener selectListener;
	
	public MultiRegionsDisplayStatus(){
		
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflator
				.inflate(R.layout.multi_regions_display_status, container, false);
		Bundle args = this.getArguments();
		client = RemoteDisplayManager.obtainConnection(
				args.getString("com.teltetix.remote.MultiRegionsDisplayStatus.server_version"),
				args.getString("com.teltetix.remote.MultiRegionsDisplayStatus.server_address"),
				args.getInt("com.teltetix.remote.MultiRegionsDisplayStatus.server_port_number"));
		// Casts the connection itself, so obtainConnection must return an object that also
		// implements MultiRegionsStatus, or this throws ClassCastException.
		status = (MultiRegionsStatus) client;
		statusText = (TextView) v.findViewById(R.id.statusTextView);
		statusImage = (ImageView) v.findViewById(R.id.imageViewStatus);
		// Registered only after both views are assigned, because each callback calls updateStatus,
		// which uses them.
		client.addListener(this);
		
		Button button = (Button)v.findViewById(R.id.buttonSelectLayout);
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (selectListener != null){
					selectListener.onSelectLayout(MultiRegionsDisplayStatus.this);
				}
				
			}
			
		});
		// First refresh, so the view shows the current status before any event arrives.
		updateStatus();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (client != null) {
			client.removeListener(this);
			RemoteDisplayManager.releaseConnection(client);
			// Nulling the field makes a repeated onDestroyView skip a second removal and release.
			client = null;
		}
	}

	// Shows the current layout as "count-index" text and as the matching image.
	private void updateStatus() {

		// Each runnable reads the status when it runs on the view's thread, not when updateStatus
		// is called.
		statusText.post(new Runnable() {
			@Override
			public void run() {
				statusText.setText(String.format("%d-%d",
						status.getRegionCount(), status.getLayoutIndex()));
			}
		});
		statusImage.post(new Runnable(){

			@Override
			public void run() {
				statusImage.setImageResource(getLayoutImageRes(status.getRegionCount(), status.getLayoutIndex()));
			}
			
		});
	}

	@Override
	public void onConnected(RemoteDisplayConnection connection) {
		updateStatus();
	}

	/**
	 * A disconnect leaves the last shown status in place.
	 */
	@Override
	public void onDisconnected(RemoteDisplayConnection connection) {
	}

	@Override
	public void onLayoutChanged(RemoteDisplayConnection connection, int returnCode,
			int length) {
		updateStatus();
	}

	@Override
	public void onRegionChanged(RemoteDisplayConnection connection, int returnCode,
			int length) {
		updateStatus();
	}
	
	public void setSelectListener(LayoutSelectListener selectListener) {
		this.selectListener = selectListener;
	}
	
	/**
	 * Called when the select-layout button is tapped, if a listener is set.
	 */
	public interface LayoutSelectListener{
		public void onSelectLayout(MultiRegionsDisplayStatus multiRegionsDisplayStatus);
	}

	/**
	 * Receives region count and layout index. Count 4 with index 3 gives quad_4_3, while count 0
	 * or 1 ignores the index. Count 3, or count 2 with index 3, falls through to 0.
	 */
	private int getLayoutImageRes(int width, int height){
		if (width == 0){
			return R.drawable.quad_0;
		}
		if (width == 1) {
			return R.drawable.quad_1_1;
		}
		if (width == 2) {
			switch (height) {
			case 1:
				return R.drawable.quad_2_1;
			case 2:
				return R.drawable.quad_2_2;
			}

		}
		if (width == 4) {
			switch (height) {
			case 1:
				return R.drawable.quad_4_1;
			case 2:
				return R.drawable.quad_4_2;
			case 3:
				return R.drawable.quad_4_3;
			case 4:
				return R.drawable.quad_4_4;
			}
		}
		return 0;
	}

}
