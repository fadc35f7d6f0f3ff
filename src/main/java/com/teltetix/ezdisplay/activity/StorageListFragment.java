/*
 * Lists storage roots as a file list and reports the chosen root to a selection listener.
 * onActivityCreated fills the adapter from the refreshed StoragePaths, then adds each
 * non-removable external volume whose path is not already there, compared ignoring case. A layout
 * listener keeps the list below an overlaying action bar. onStart and onStop set the action bar
 * title when the path filter allows it.
 */
package com.teltetix.ezdisplay.activity;

import common.StoragePaths;
import app.auth.StorageVolumes;

import filebrowser.FileListAdapter;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.ezcastpro.R;

import java.io.File;
import java.util.List;

public class StorageListFragment extends ListFragment {
	private FileListAdapter fileAdapter;
	private FileSelectionListener fileSelectionListener;
	private ListView listView;
	private FileListContainerFragment.PathFilter pathFilter;
	/**
	 * Example: with an overlay action bar 56 px high and showing, the list's top margin becomes
	 * 56; when hidden or without overlay it returns to 0. Params are reset only on change to avoid
	 * relayout loops.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (listView == null || getActivity() == null) {
                return;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listView.getLayoutParams();
            int topPadding = 0;
            if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
                int titleBarHeight = getActivity().getActionBar().getHeight();
                if (getActivity().getActionBar().isShowing() && titleBarHeight != 0) {
                    topPadding = titleBarHeight;
                }
            }
            if (topPadding != params.topMargin) {
                params.topMargin = topPadding;
                listView.setLayoutParams(params);
            }
        }

    };

	/**
	 * Without a filter every path is allowed.
	 */
	private boolean isPathAllowed(String string) {
		if (pathFilter != null) {
			return pathFilter.isAllowed(string);
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fileAdapter = new FileListAdapter(getActivity(),
				R.layout.file_list_item, R.id.text1);
		// The entries are roots, so the go-to-parent entry is turned off.
		fileAdapter.setGoToParentEnabled(false);
		// Refreshed before reading so the list reflects storage as it is now.
		StoragePaths.refresh();
		for (String path : StoragePaths.paths) {
			fileAdapter.add(new File(path));
		}
		List<StorageVolumes.Volume> volumes = StorageVolumes.listExternalVolumes();
		// Removable volumes are never added here.
		if (volumes != null && volumes.size() > 0) {
			for (StorageVolumes.Volume v : volumes) {
				if (!v.removable) {
					// Add the volume only if it is not already listed.
					boolean listed = false;
					for (String path : StoragePaths.paths) {
						if (path.equalsIgnoreCase(v.path)) {
							listed = true;
							break;
						}
					}
					if (!listed) {
						fileAdapter.add(new File(v.path));
					}
				}
			}
		}
		setListAdapter(fileAdapter);
		listView = getListView();
		// Registered on the list view obtained here, which onDestroyView then uses to remove it.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		return inflater.inflate(R.layout.file_list, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Relies on onActivityCreated having set listView.
        listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		listView = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only non-null entries are reported, and only when a listener is set.
		File f = fileAdapter.getItem(position);
		if (f != null) {
			if (fileSelectionListener != null) {
				fileSelectionListener.onFileSelected(this, f);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isPathAllowed("Strorages")) {
			ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			mActionBar.setTitle("Storages");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the title set in onStart, checking the filter with an empty path.
		if (isPathAllowed("")) {
			ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			mActionBar.setTitle("");
		}
	}

	public static interface FileSelectionListener {
		void onFileSelected(StorageListFragment fragment, File file);
	}

}
