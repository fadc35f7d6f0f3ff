/*
 * A list fragment showing the entries of the folder given by the "current_folder" argument. On
 * activity creation it lists files through its own accept method, which defers to an injected
 * FileVisibilityFilter or otherwise hides hidden files, and fills a FileListAdapter. A parent row
 * is enabled when the folder has a parent. Clicks report the chosen File, or the parent folder for
 * a null item, to the selection listener. onStart and onStop set and clear the action bar title
 * when the path filter allows it. All setters must run before onActivityCreated except
 * setItemListener, which also updates an adapter that already exists.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.ezcastpro.R;

import filebrowser.FileListAdapter;

import java.io.File;
import java.io.FileFilter;

public class FileListFragment extends ListFragment implements FileFilter {
    private FileSelectionListener selectionListener;
    private FileVisibilityFilter fileFilter;
    private FileListAdapter adapter;
    private FileListContainerFragment.PathFilter pathFilter;
    private FileListAdapter.IconProvider itemListener;

    public interface FileVisibilityFilter {
        boolean isVisible2(File f);
    }

    public interface FileSelectionListener {
        void onItemSelected(FileListFragment owner, File item);
    }

    private String getCurrentFolder() {
        return getArguments().getString("current_folder");
    }

    /**
     * With no filter set, every path is allowed.
     */
    private boolean allowsFolder(String path) {
        if(pathFilter!=null) {
            return pathFilter.isAllowed(path);
        }
        return true;
    }

    @Override
    public boolean accept(File pathname) {
        if (fileFilter != null) {
            return fileFilter.isVisible2(pathname);
        } else {
            return !pathname.isHidden();
        }
    }

    public void setFileFilter(FileVisibilityFilter filter) {
        this.fileFilter = filter;
    }

    public void setPathFilter(FileListContainerFragment.PathFilter pathFilter) {
        this.pathFilter = pathFilter;
    }

    /**
     * Safe to call before or after the adapter exists; later calls push the provider into the live
     * adapter.
     */
    public void setItemListener(FileListAdapter.IconProvider listener) {
        itemListener = listener;
        if (adapter != null) {
            adapter.setIconProvider(itemListener);
        }
    }

    public void setSelectionListener(FileSelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new FileListAdapter(getActivity(), R.layout.file_list_item, R.id.text1);
        adapter.setIconProvider(itemListener);
        File f = new File(getCurrentFolder());
        File parent = f.getParentFile();
        // The root folder has no parent, so no go-to-parent row is shown there.
        adapter.setGoToParentEnabled(parent != null);
        File[] files = f.listFiles(this);
        // listFiles returns null when the path is not a readable directory. The list then holds at
        // most the parent row.
        if (files != null) {
            adapter.addAll(files);
        }
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File item = adapter.getItem(position);
        // A null item is treated as the parent row. At the root the parent is null too, and the
        // click is ignored.
        if (item == null) {
            item = new File(getCurrentFolder()).getParentFile();
        }
        if (item != null && selectionListener != null) {
            selectionListener.onItemSelected(this, item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requires the host to be an AppCompatActivity with a support action bar.
        if(allowsFolder(getCurrentFolder())) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getCurrentFolder());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The empty path is run through the same filter. With the container's default
        // isPathVisible, which returns true, the title is always cleared.
        if(allowsFolder("")) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        }
    }
}
