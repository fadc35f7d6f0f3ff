/*
 * Shows a swipeable pager of photos from a media set, one SimplePhotoViewerFragment per page, with
 * an optional timed slideshow. onCreateView loads the set named by the "media-set-path" argument,
 * takes a snapshot of its items and data version, and registers for content changes.
 * onContentDirty and onResume compare versions, reload the items and keep the pager on the same
 * photo. Only the page that becomes primary loads its image, through a task posted to the pager,
 * and every other cached page cancels its loading. The position-keyed fragments map is shared by
 * the adapter, the loading code and cleanup, and onDestroyView tears all of it down.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import app.analytics.Analytics;

import com.teltetix.iezvu.app.Application;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaChangeListener;
import com.actions.gallery3d.data.MediaContent;
import com.actions.gallery3d.data.MediaEntry;
import com.actions.gallery3d.data.MediaItem2;
import com.actions.gallery3d.data.MediaSet;
import com.teltetix.ezcastpro.R;

import com.teltetix.iezvu.config.FeatureFlags;

import app.util.AppInfo;
import app.util.Logger;

import java.util.ArrayList;

public class PhotoPagerFragment extends SketchFragment implements ViewPager.OnPageChangeListener, MediaChangeListener, WifiDisplayFragment.DisplayCondition {
    /**
     * Live page fragments keyed by adapter position. getItem adds entries and destroyItem removes
     * them, so the map holds only the pages the adapter currently keeps.
     */
    private SparseArray<SimplePhotoViewerFragment> fragments = new SparseArray<SimplePhotoViewerFragment>();
    private PhotoPagerAdapter adapter;
    private ViewPager pager;
    private SlideshowRunnable slideshowRunnable;
    /**
     * Slideshow interval in milliseconds. The speed radio group sets it to 3000, 5000 or 10000.
     */
    private int slideDelay = 5000;
    /**
     * Index the slideshow advances from. onPageSelected updates it on manual swipes, so the show
     * continues from the page the user chose.
     */
    private int currentIndex;
    /**
     * Pending primary-image load, or null once it has run. It is kept so that a newer page
     * selection can cancel an older queued load.
     */
    private PrimaryImageRunnable primaryRunnable;
    private MenuItem slideMenuItem;
    OnPageSelectedListener pageSelectedListener;
    private int scrollState;
    boolean slideshowActive = false;
    private MediaSet mediaSet;
    /**
     * Data version of mediaSet at the time mediaItems was last read. reloadDataIfNeeded reloads
     * only when the set reports a different version.
     */
    private long mediaVersion;
    private ArrayList<MediaEntry> mediaItems;
    /**
     * Set in onDestroyView so that a primary-image load still queued on the pager does nothing
     * once the views are gone.
     */
    private boolean destroyed;

    /**
     * Stops the slideshow, drops any queued primary load and has every live page release its
     * image. The map itself is cleared by the caller afterwards.
     */
    private void releaseFragments() {
        stopSlideshow();
        if (primaryRunnable != null) {
            pager.removeCallbacks(primaryRunnable);
        }
        for (int i = 0; i < fragments.size(); i++) {
            SimplePhotoViewerFragment fragment = fragments.valueAt(i);
            if (fragment != null) {
                fragment.cleanUp();
            }
        }
    }

    private DataManager getDataManager() {
        return ((Application) getActivity().getApplication()).getDataManager();
    }

    /**
     * Returns null for a position past the end of the list instead of throwing. For example,
     * position 5 with 5 items returns null.
     */
    private MediaItem2 getMediaItem(int position) {
        if (position < mediaItems.size()) {
            MediaItem2 mi = mediaItems.get(position).getMediaItem();
            return mi;
        } else {
            return null;
        }
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public boolean isAllowed() {
        return FeatureFlags.isSketchEnabled();
    }

    @Override
    public void onContentDirty() {
        Logger.debug("PhotoPagerFragment", "onContentDirty");
        reloadDataIfNeeded();
    }

    /**
     * getCount reports mediaItems.size() as the page count, so mediaItems must be set before the adapter
     * is attached.
     */
    public class PhotoPagerAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {
        /**
         * Starts at -1 so the first setPrimaryItem call always triggers a load.
         */
        private int primaryPosition = -1;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            Logger.debug("PhotoPagerFragment", "getItem:" + position);
            // An existing page fragment for this position is reused and pointed at the entry's
            // URI. A new one gets a copy of this fragment's own arguments with its "content_uri"
            // added.
            SimplePhotoViewerFragment fragment = fragments.get(position);
            MediaEntry mediaEntry = mediaItems.get(position);
            if (fragment == null) {
                fragment = new SimplePhotoViewerFragment();
                fragments.put(position, fragment);
                Bundle bundle = new Bundle(getArguments());
                MediaContent mc = mediaEntry;
                bundle.putParcelable("content_uri", mc.getContentUri());
                fragment.setArguments(bundle);
            } else {
                fragment.setImageUri(mediaEntry.getContentUri());
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map limited to pages the adapter still holds, so later loops over it never
            // reach a destroyed page.
            fragments.remove(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Logger.debug("PhotoPagerFragment", "setPrimaryItem:" + position);
            super.setPrimaryItem(container, position, object);

            // setPrimaryItem can be called repeatedly for the same position, so a load runs only when the
            // position changes.
            if (primaryPosition != position) {
                primaryPosition = position;
                loadPrimaryImage(position);
            }
        }
    }

    /**
     * Each run advances one page and then posts a new instance for the next step. Scheduling stops
     * once slideshowActive is false or the fragment is no longer added.
     */
    private class SlideshowRunnable implements Runnable {
        @Override
        public void run() {
            if (slideshowActive && isAdded()) {
                long start = System.currentTimeMillis();
                synchronized (this) {
                    if (adapter.getCount() > 0) {
                        // The index wraps around at the end. With 4 pages and currentIndex 3, the
                        // next index is (3 + 1) % 4 = 0, so the show loops back to the first
                        // photo.
                        currentIndex = (currentIndex + 1) % adapter.getCount();
                        pager.setCurrentItem(currentIndex, true);
                    }
                }
                slideshowRunnable = new SlideshowRunnable();
                // The time spent paging is subtracted so that steps stay about slideDelay apart.
                // If paging took 30 ms with a 5000 ms delay, the next step is posted 4970 ms
                // later.
                pager.postDelayed(slideshowRunnable, slideDelay - (System.currentTimeMillis() - start));
            }
        }
    }

    /**
     * Cancels any load still queued for an earlier position, so after rapid selections only the
     * last position loads.
     */
    private void loadPrimaryImage(int position) {
        Logger.debug("PhotoPagerFragment", "loadPrimaryImage:" + position);
        if (primaryRunnable != null) {
            pager.removeCallbacks(primaryRunnable);
        }
        primaryRunnable = new PrimaryImageRunnable(position);
        // Posting defers the load to a later turn of the pager's message queue instead of running
        // it inside the adapter callback.
        pager.post(primaryRunnable);
    }

    private class PrimaryImageRunnable implements Runnable {
        private final int position;

        public PrimaryImageRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            applyPrimaryImage(position);
            primaryRunnable = null;
        }

    }

    private void applyPrimaryImage(int position) {
        if (!destroyed) {
            Logger.debug("PhotoPagerFragment", "loadPrimaryImageImp:" + position);
            SimplePhotoViewerFragment fragment = fragments.get(position);
            if (fragment != null) {
                // The new primary page starts its load. The loop below cancels every other cached
                // page, so only this position keeps loading after each call.
                fragment.loadImage(!isAllowed());
            }
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.keyAt(i) != position) {
                    fragment = fragments.valueAt(i);
                    if (fragment != null) {
                        fragment.cancelLoading();
                    }
                }
            }
        }
    }

    /**
     * After a reload, points each live page at the entry now at its position. Pages whose position
     * lies past the end of the new list are left unchanged.
     */
    private void refreshFragmentMedia() {
        for (int i = 0; i < fragments.size(); i++) {
            int position = fragments.keyAt(i);
            SimplePhotoViewerFragment fragment = fragments.valueAt(i);
            if (fragment != null && position < mediaItems.size()) {
                MediaContent mediaEntry = mediaItems.get(position);
                if (mediaEntry != null) {
                    fragment.setImageUri(mediaEntry.getContentUri());
                }
            }
        }
    }

    /**
     * Does nothing when there is no media set or the version is unchanged, so repeated dirty
     * notifications and resumes cost only a version check.
     */
    private void reloadDataIfNeeded() {
        if (mediaSet != null) {
            long newVersion = mediaSet.getDataVersion();
            Logger.debug("PhotoPagerFragment", "reloadDataIfNeeded old version:" + mediaVersion + ", new version:" + newVersion);
            if (newVersion != mediaVersion) {
                mediaVersion = newVersion;
                // The current item is captured before mediaItems is replaced, because getMediaItem
                // reads the old list.
                MediaItem2 currentItem = getMediaItem(pager.getCurrentItem());
                mediaItems = mediaSet.getMediaItems(0, mediaSet.getMediaItemCount());
                Logger.debug("PhotoPagerFragment", "reload data mediaItems size:" + mediaItems.size());
                refreshFragmentMedia();
                // The order matters: pages are re-pointed first, then the adapter recounts, then
                // restorePosition moves to wherever the remembered photo now sits.
                adapter.notifyDataSetChanged();
                restorePosition(currentItem);
            }
        }
    }

    /**
     * Looks up the photo's new index, using the current page as a hint. If the photo is gone (-1),
     * the pager stays where the adapter left it.
     */
    private void restorePosition(MediaItem2 currentItem) {
        if (currentItem != null) {
            int newIndex = mediaSet.getIndexOfItem(currentItem, pager.getCurrentItem());
            if (newIndex != -1) {
                pager.setCurrentItem(newIndex);
            }
        }
    }

    /**
     * Must be called before the adapter is attached, because getCount reads this list.
     */
    public void setMediaItems(ArrayList<MediaEntry> mediaItems) {
        this.mediaItems = mediaItems;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the sketch is visible, the slideshow controls are not set up at all.
        if (isSketchVisible()) {
            return;
        }
        if (!FeatureFlags.isSketchEnabled()) {
            menu.removeItem(R.id.menu_sketch);
        }
        slideMenuItem = menu.findItem(R.id.menu_slide);
        slideMenuItem.setVisible(true);
        setupSlideControls();
        // Collapsing the slideshow action view shows the sketch item again and stops the show.
        // Expanding it hides the sketch item, so the two are never offered at the same time.
        MenuItemCompat.setOnActionExpandListener(slideMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                sketchMenuItem.setVisible(true);
                stopSlideshow();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                sketchMenuItem.setVisible(false);
                return true;
            }
        });
        // When the menu is rebuilt while a slideshow is running, the controls are expanded again.
        if (slideshowActive) {
            slideMenuItem.expandActionView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        setDisplayCondition(this);
        pager = (ViewPager) result.findViewById(R.id.pager);
        if (AppInfo.isLargeScreen(getActivity())) {
            pager.setPageMargin(20);
        }
        // Uses the child fragment manager, so the page fragments belong to this fragment.
        adapter = new PhotoPagerAdapter(getChildFragmentManager());
        Bundle arguments = getArguments();
        if (arguments.containsKey("media-set-path")) {
            mediaSet = getDataManager().getMediaSet(arguments.getString("media-set-path"));
            // The version returned by reload() is the baseline for later reloadDataIfNeeded
            // checks.
            mediaVersion = mediaSet.reload();
            mediaSet.addContentListener(this);
            setMediaItems(mediaSet.getMediaItems(0, mediaSet.getMediaItemCount()));
        }
        // The adapter is attached only after mediaItems has been filled, as getCount requires.
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // The "index-hint" argument picks the starting page and defaults to 0 when absent. It also
        // sets the index the slideshow starts from.
        currentIndex = arguments.getInt("index-hint");
        pager.setCurrentItem(currentIndex);
        destroyed = false;
        return result;
    }

    @Override
    public void onDestroyView() {
        // Set first, so any primary load still queued becomes a no-op during teardown.
        destroyed = true;
        Logger.debug("PhotoPagerFragment", "onDestroyView");
        releaseFragments();
        mediaItems.clear();
        fragments.clear();
        if (mediaSet != null) {
            // The field is cleared before the listener is removed, so a reload check made during
            // teardown finds no set.
            MediaSet mediaSet2 = mediaSet;
            mediaSet = null;
            mediaSet2.removeContentListener(this);
        }
        super.onDestroyView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.photo_pager;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_slide) {
            Analytics.sendEvent("ezcast", "function", "photoslideshow");
            // The first slideshow step runs one full slideDelay after the item is chosen. The
            // method returns false, so the item is not reported as consumed.
            slideshowActive = true;
            sketchMenuItem.setVisible(false);
            slideshowRunnable = new SlideshowRunnable();
            pager.postDelayed(slideshowRunnable, slideDelay);
        } else if (item.getItemId() == R.id.menu_sketch) {
            // Choosing sketch hides the slideshow item.
            slideMenuItem.setVisible(false);
        }
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Logger.debug("PhotoPagerFragment", "onPageScrollStateChanged:" + state);
        scrollState = state;
        if (isAllowed()) {
            // Only when isAllowed() is true: while the user drags, capture pauses and every page
            // cancels its loading. When scrolling returns to idle, capture resumes and the
            // now-current page is loaded.
            if (scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
                captureView.pauseCapture();
                for (int i = 0; i < fragments.size(); i++) {
                    SimplePhotoViewerFragment fragment = fragments.valueAt(i);
                    if (fragment != null) {
                        fragment.cancelLoading();
                    }
                }
            } else if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                captureView.startCapture();
                loadPrimaryImage(pager.getCurrentItem());
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        Logger.debug("PhotoPagerFragment", "onPageSelected:" + position);
        synchronized (this) {
            // Keeps the slideshow index in step with the page the user actually selected.
            currentIndex = position;
        }
        if (pageSelectedListener != null) {
            pageSelectedListener.onPageSelected(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload check runs 100 ms after resume, through the pager's message queue.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadDataIfNeeded();
            }
        }, 100);
    }

    @Override
    protected boolean isSlideMenuVisible() {
        return true;
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int currentItem);
    }

    /**
     * Wires the slideshow action view: the stop button ends the show and the radio group sets the
     * interval. When short slides are disabled, the short option is hidden and medium takes its
     * left-edge background.
     */
    private void setupSlideControls() {
        View view = slideMenuItem.getActionView();
        ImageView button = (ImageView) view.findViewById(R.id.slide_stop);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slideshowActive = false;
                // Collapsing the action view also fires the collapse listener, which calls
                // stopSlideshow. The pending step is removed here as well.
                slideMenuItem.collapseActionView();
                pager.removeCallbacks(slideshowRunnable);
            }
        });
        RadioGroup group = (RadioGroup) view.findViewById(R.id.radio_group_speed);
        if (FeatureFlags.isShortSlideDisabled()) {
            group.findViewById(R.id.radio_short).setVisibility(View.GONE);
            group.findViewById(R.id.radio_medium).setBackgroundResource(R.drawable.sketch_option_left_selector);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_short:
                        slideDelay = 3000;
                        break;
                    case R.id.radio_medium:
                        slideDelay = 5000;
                        break;
                    case R.id.radio_long:
                        slideDelay = 10000;
                        break;
                }
            }
        });
    }

    private void stopSlideshow() {
        slideshowActive = false;
        pager.removeCallbacks(slideshowRunnable);
        // Invalidating the menu makes onCreateOptionsMenu run again with slideshowActive false, so
        // the controls are not re-expanded.
        getActivity().invalidateOptionsMenu();
    }
}
