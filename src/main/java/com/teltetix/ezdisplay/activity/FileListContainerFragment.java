/*
 * Abstract host for a folder browser. navigateTo saves the path to SharedPreferences, shows a new
 * FileListFragment for it in the container view, and pushes that fragment onto its own stack next
 * to the fragment manager's back stack. Directory selections from either FileListFragment or
 * StorageListFragment route back into navigateTo. onBackPressed pops both stacks together while
 * more than one entry remains. Subclasses supply the preference name and may override the
 * container id and isPathVisible.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.teltetix.ezcastpro.R;

import filebrowser.FileListAdapter;

import java.io.File;
import java.util.Stack;

public abstract class FileListContainerFragment extends Fragment implements FileListFragment.FileSelectionListener, FileListFragment.FileVisibilityFilter, FileListAdapter.IconProvider, BackPressHandler,
        StorageListFragment.FileSelectionListener {
    static {
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public interface PathFilter {
        boolean isAllowed(String path);
    }

    /**
     * Mirrors the FileListFragments added by navigateTo. peek throws EmptyStackException when the
     * stack is empty, so currentFragment needs at least one navigation first.
     */
    private Stack<Fragment> fragmentStack = new Stack<>();
    private Fragment detachedFragment;

    /**
     * The path filter delegates to isPathVisible, so a subclass override reaches each child list.
     * replace leaves one list in the container at a time.
     */
    private FileListFragment showFolder(String path, boolean addToBackStack) {

        saveLastFolder(path);

        FileListFragment f = new FileListFragment();
        f.setPathFilter(new PathFilter() {
            @Override
            public boolean isAllowed(String path) {
                return isPathVisible(path);
            }
        });
        f.setSelectionListener(this);
        f.setFileFilter(this);
        f.setItemListener(this);
        Bundle args = new Bundle();
        args.putString("current_folder", path);
        f.setArguments(args);

        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.replace(getContainerId(), f);
        // navigateTo always passes true, so every folder shown adds one back-stack entry for
        // onBackPressed to pop.
        if (addToBackStack) {
            tran.addToBackStack(null);
        }
        tran.commit();

        return f;
    }

    protected int getContainerId() {
        return R.id.root_view;
    }

    protected abstract String getPreferenceName();

    private void saveLastFolder(String path) {
        Activity a = getActivity();
        // The preferences file is named by the subclass, so each subclass remembers its own last
        // folder under "last_visited_folder".
        SharedPreferences prefs = a.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_visited_folder", path);
        editor.commit();
    }

    @Override
    public void onItemSelected(FileListFragment owner, File item) {
        // Plain files are ignored here; only directories navigate. The parent row resolved by
        // FileListFragment arrives as a directory too.
        if (item.isDirectory()) {
            String path = item.getAbsolutePath();
            navigateTo(path);
        }
    }

    protected boolean isPathVisible(String path) {
        return true;
    }

    @Override
    public void onFileSelected(StorageListFragment owner, File item) {
        if (item.isDirectory()) {
            String path = item.getAbsolutePath();
            navigateTo(path);
        }
    }

    protected Fragment currentFragment() {
        return fragmentStack.peek();
    }

    public void navigateTo(String path) {
        Fragment f = showFolder(path, true);
        fragmentStack.push(f);
    }

    @Override
    public boolean onBackPressed() {
        // Pops only while more than one folder is stacked and the top one is visible. Example:
        // after navigating to A then B, back shows A and the size drops to 1. The next back
        // returns false, leaving it to the host.
        if (fragmentStack.size() > 1) {
            if (currentFragment().isVisible()) {
                getFragmentManager().popBackStack();
                fragmentStack.pop();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (isDetached()) {
            if (detachedFragment != null) {
                FragmentTransaction tran = getFragmentManager().beginTransaction();
                tran.remove(detachedFragment);
                tran.commit();
                detachedFragment = null;
            }
        }
    }
}
