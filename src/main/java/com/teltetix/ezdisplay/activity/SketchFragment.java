/*
 * Adds a drawing overlay to a display fragment, opened and closed through a menu item whose action
 * provider supplies the paint. Expanding the item puts the provider's toolbox at the bottom of the
 * root view, shows the SketchView and hides the other menu items. Collapsing saves the tool
 * choices, removes the toolbox, clears and hides the drawing and shows the items again. A global
 * layout listener lifts the toolbox above the navigation bar, and subclasses and a visibility
 * listener hear when the sketch appears or goes away, and the listener may forbid it.
 */
package com.teltetix.ezdisplay.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.view.SketchView;

import app.util2.DrawableUtils;

import app.util2.AppRestarter;
import util.BitmapLoader;

import java.io.FileNotFoundException;

public abstract class SketchFragment extends WifiDisplayFragment {
    protected SketchView sketchView;
    /**
     * Filled by countVisibleMenuItems; the layout listener only adjusts the toolbox when this is
     * above 1.
     */
    private int visibleMenuCount;
    protected SketchActionProvider actionProvider;
    protected MenuItem sketchMenuItem;
    protected View sketchToolbox;
    private SketchVisibilityListener visibilityListener;
    /**
     * Runs on every layout pass, so it only resets the params when the bottom margin actually
     * changes, avoiding endless relayouts. Assumes the toolbox sits in a RelativeLayout, as
     * onMenuItemActionExpand adds it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (sketchToolbox == null || getActivity() == null) {
                return;
            }
            if (visibleMenuCount <= 1) {
                return;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sketchToolbox.getLayoutParams();
            int heightDiff = 0;
            // Example: with a navigation bar 48 px high the margin becomes 48; without one it
            // returns to 0.
            if (AppRestarter.hasNavigationBar()) {
                heightDiff = AppRestarter.getNavigationBarHeight(getActivity());
            }
            if (heightDiff != params.bottomMargin) {
                params.bottomMargin = heightDiff;
                sketchToolbox.setLayoutParams(params);
            }
        }

    };
    /**
     * Used to defer menu visibility changes onto the main thread's queue.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A menu with only one item is counted as 0, so the layout listener leaves the toolbox alone.
     */
    private void countVisibleMenuItems(final Menu menu) {
        int count = 0;
        if (menu.size() > 1) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem name = menu.getItem(i);
                if (name.isVisible()) {
                    count++;
                }
            }
        }
        visibleMenuCount = count;
    }

    public interface SketchVisibilityListener {
        void onSketchShown(SketchView view);

        void onSketchHidden();

        boolean isSketchEnabled();
    }

    public void collapseSketchMenu() {
        if (sketchMenuItem != null) {
            sketchMenuItem.collapseActionView();
        }
    }

    /**
     * Clearing drops the strokes so the next showSketch starts blank; needs sketchView, so it must
     * run before onDestroyView nulls it.
     */
    public void hideSketch() {
        sketchView.clearGraphics();
        sketchView.setVisibility(View.INVISIBLE);
        onSketchHide();
        if (visibilityListener != null) {
            visibilityListener.onSketchHidden();
        }
    }

    public void showSketch() {
        sketchView.setVisibility(View.VISIBLE);
        onSketchShow(sketchView);
        if (visibilityListener != null) {
            visibilityListener.onSketchShown(sketchView);
        }
    }

    protected void onSketchShow(SketchView sketchView) {

    }

    protected void onSketchHide() {

    }

    protected String getCategory() {
        return getArguments().getString("com.teltetix.MediaPlayerWindow.category");
    }

    public boolean isSketchExpanded() {
        if (sketchMenuItem != null) {
            return sketchMenuItem.isActionViewExpanded();
        } else {
            return false;
        }
    }

    public boolean isSketchVisible() {
        return sketchView.getVisibility() == View.VISIBLE;
    }

    /**
     * Saves the drawing cache of captureView from the parent class; does nothing if no cache is
     * available, and a failed file open is only printed.
     */
    public void saveAnnotation() {
        Bitmap bitmap = captureView.getDrawingCache();
        if (bitmap == null) {
            return;
        }
        try {
            BitmapLoader.saveBitmap(getActivity(), bitmap);
            Toast.makeText(getActivity(), R.string.message_annotation_saved, Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setVisibilityListener(SketchVisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * Posted so the change runs after the current menu callback returns. The slide item changes
     * only when isSlideMenuVisible is true, which is false by default, so otherwise it keeps its
     * state.
     */
    protected void setMenuItemsVisible(final Menu menu, final boolean visible) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() != R.id.menu_slide) {
                        item.setVisible(visible);
                    } else {
                        if (isSlideMenuVisible()) {
                            item.setVisible(visible);
                        }
                    }
                }
            }

        });
    }

    /**
     * Without a listener sketching is allowed.
     */
    protected boolean isSketchAllowed() {
        if (visibilityListener != null) {
            return visibilityListener.isSketchEnabled();
        }
        return true;
    }

    protected boolean isSlideMenuVisible() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isSketchAllowed()) {
            inflater.inflate(R.menu.sketch, menu);
            sketchMenuItem = menu.findItem(R.id.menu_sketch);
            Drawable iconDrawable = DrawableUtils.tintDrawable(getActivity(), R.drawable.ic_menu_sketch, R.color.icon_blue);
            sketchMenuItem.setIcon(iconDrawable);
            MenuItemCompat.setOnActionExpandListener(sketchMenuItem, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (sketchToolbox != null) {
                        ((ViewGroup) getView()).removeView(sketchToolbox);
                    }
                    // Any toolbox from an earlier expand is removed first so two are never
                    // attached; a fresh accessory view is then bound to the provider.
                    sketchToolbox = actionProvider.createAccessoryView();
                    if (sketchToolbox != null) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        if (getView() != null) {
                            ((ViewGroup) getView()).addView(sketchToolbox, params);
                            // The count is taken before the posted hide in setMenuItemsVisible
                            // runs.
                            countVisibleMenuItems(menu);
                        }
                    }
                    showSketch();
                    setMenuItemsVisible(menu, false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Preferences are written on each collapse so the next bindControls restores
                    // these choices.
                    actionProvider.savePreferences();
                    if (sketchToolbox != null) {
                        ((ViewGroup) getView()).removeView(sketchToolbox);
                        sketchToolbox = null;
                        countVisibleMenuItems(menu);
                    }
                    hideSketch();
                    setMenuItemsVisible(menu, true);
                    return true;
                }
            });
            actionProvider = (SketchActionProvider) MenuItemCompat.getActionProvider(sketchMenuItem);
            sketchView.setDrawingToolDelegate(actionProvider);
            actionProvider.setSaveListener(new SketchActionProvider.OnSaveClickListener() {

                @Override
                public void onSaveClick(SketchActionProvider actionProvider) {
                    saveAnnotation();
                }
            });
            // Brings the menu item in line with the sketch's visibility whenever the options menu
            // is rebuilt.
            if (isSketchVisible()) {
                sketchMenuItem.expandActionView();
            } else {
                sketchMenuItem.collapseActionView();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        sketchView = (SketchView) view.findViewById(R.id.sketchView);
        // Registered per created view and removed in onDestroyView.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Collapsing fires the collapse listener, which calls hideSketch on sketchView, so it has
        // to happen before sketchView is cleared below.
        if (sketchMenuItem != null) {
            sketchMenuItem.collapseActionView();
            sketchMenuItem = null;
        }

        if (this.sketchView != null) {
            this.sketchView.reset();
            this.sketchView = null;
        }
        if (sketchToolbox != null) {
            ((ViewGroup) getView()).removeView(sketchToolbox);
            sketchToolbox = null;
        }
        if (getView() != null) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        super.onDestroyView();
    }
}
