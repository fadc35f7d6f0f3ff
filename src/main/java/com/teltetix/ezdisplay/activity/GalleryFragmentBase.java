/*
 * Gallery screen that holds a stack of AlbumPage objects and shows only the top one inside a
 * FrameLayout it creates. Pages are pushed through getAppBridge().startPage, and back pops them
 * but never the last one. The stack outlives the view: when the activity is created again, the top
 * page is shown instead of reopening the first. Subclasses decide how photos open and which page
 * comes first.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actions.gallery3d.app.AlbumPage;
import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaEntry;
import com.actions.gallery3d.data.MediaSet;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.config.FeatureFlags;

import java.util.ArrayList;

/**
 * The gallery screen: a stack of gallery pages started through getAppBridge(); the first is the
 * one openAlbumPage starts. Back leaves a page until only the first is left.
 */
public abstract class GalleryFragmentBase extends Fragment implements BackPressHandler, AlbumPage.Host {
    /**
     * Outlives onDestroyView because it belongs to the fragment, not to the view.
     */
    private final ArrayList<AlbumPage> pages = new ArrayList<>();
    private final AppBridge appBridge = new AppBridge();
    private FrameLayout root;

    public class AppBridge {
        public void startPage(Class<? extends AlbumPage> pageClass, Bundle data) {
            AlbumPage page;
            try {
                // Each page class needs a public constructor taking the host and a Bundle; if it
                // lacks one, a RuntimeException naming the class is thrown.
                page = pageClass.getConstructor(AlbumPage.Host.class, Bundle.class)
                        .newInstance(GalleryFragmentBase.this, data);
            } catch (Exception e) {
                throw new RuntimeException("Cannot start page " + pageClass.getName(), e);
            }
            pages.add(page);
            // While no view exists, the page is only stacked; it appears on the next
            // onActivityCreated.
            showTopPage();
        }
    }

    @Override
    public abstract void openPhoto(MediaEntry mediaEntry, MediaSet parent, int index);

    /** Starts the first page. */
    protected abstract void openAlbumPage();

    public boolean isBackPressHandled() {
        return false;
    }

    /** Whether a sketch may be drawn over the photos opened from here. */
    public boolean isSketchEnabled() {
        return FeatureFlags.isSketchEnabled();
    }

    @Override
    public boolean onBackPressed() {
        // With pages [A, B], back removes B, shows A and returns true. With [A] alone it returns
        // false, so the caller handles back.
        if (pages.size() > 1) {
            pages.remove(pages.size() - 1);
            showTopPage();
            return true;
        }
        return false;
    }

    @Override
    public DataManager getDataManager() {
        return ((Application) getActivity().getApplication()).getDataManager();
    }

    public AppBridge getAppBridge() {
        return appBridge;
    }

    private void showTopPage() {
        if (root != null && !pages.isEmpty()) {
            // Only the top page's view is kept; a fresh view is created each time a page returns
            // to the top.
            root.removeAllViews();
            root.addView(pages.get(pages.size() - 1).createView(getActivity()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new FrameLayout(getActivity());
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pages.isEmpty()) {
            openAlbumPage();
        } else {
            showTopPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!pages.isEmpty()) {
            // Only the top page is resumed.
            pages.get(pages.size() - 1).resume();
        }
    }

    @Override
    public void onDestroyView() {
        root = null;
        super.onDestroyView();
    }
}
