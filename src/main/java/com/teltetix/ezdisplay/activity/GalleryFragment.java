/*
 * Opens a PhotoPagerFragment on top of the gallery when a photo is picked. It stops streaming,
 * passes its own arguments plus the item and set paths, the index and the device info to the
 * pager, then replaces the configured container and adds the change to the back stack. The pager
 * reports sketch visibility to this fragment, which relays it to an optional SketchListener.
 * onBackPressed routes back presses to the pager's sketch menu while the pager is added, and
 * otherwise to GalleryFragmentBase.
 */
package com.teltetix.ezdisplay.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.actions.gallery3d.app.AlbumPage;
import com.actions.gallery3d.data.MediaEntry;
import com.actions.gallery3d.data.MediaSet;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.view.SketchView;

import app.control.MediaPlayerManager;

/**
 * 繼承GalleryFragmentBase來顯示圖庫的內容。
 */
public class GalleryFragment extends GalleryFragmentBase implements SketchFragment.SketchVisibilityListener{
    private PhotoPagerFragment pagerFragment;

    SketchListener sketchListener;
    @Override
    public void onSketchHidden() {
        if(sketchListener!=null) {
            sketchListener.onSketchDismissed();
        }
    }

    @Override
    public void onSketchShown(SketchView sketchView) {
        if(sketchListener!=null) {
            sketchListener.onSketchReady(sketchView);
        }
    }

    PhotoOpenListener openListener;
    public interface PhotoOpenListener {
        void onPhotoOpened();
    };
    @Override
    public void openPhoto(MediaEntry mediaEntry, MediaSet parent, int index) {
        //発通知Gallery停止
        MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance();
        mediaPlayerManager.stopStreaming(getActivity());


        pagerFragment = new PhotoPagerFragment();
        // The pager inherits every argument key. The device info is copied from "device_info" to
        // the key "com.teltetix.WifiDisplayFragment.device_info".
        Bundle args = new Bundle(getArguments());
        args.putParcelable("com.teltetix.WifiDisplayFragment.device_info", getArguments().getParcelable("device_info"));
        args.putString("media-item-path", mediaEntry.getPath().toString());
        args.putString("media-set-path", parent.getPath().toString());
        args.putInt("index-hint", index);
        pagerFragment.setVisibilityListener(this);
        pagerFragment.setArguments(args);
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        // The container id comes from the arguments and falls back to android.R.id.content, the
        // activity's content root.
        tran.replace(getArguments().getInt("photo_pager_bundle_key", android.R.id.content), pagerFragment);
        tran.addToBackStack(null);
        tran.commit();
        // Called right after commit. Commits run later, so the pager may not be attached yet when
        // the listener fires.
        if(openListener!=null) {
            openListener.onPhotoOpened();
        }
    }

    @Override
    public boolean isBackPressHandled() {
        // With no SketchListener set, back is reported as handled.
        if(sketchListener!=null) {
            return sketchListener.isBackHandled();
        }
        return true;
    }

    public interface SketchListener {
        void onSketchReady(SketchView sketchView);
        boolean isBackHandled();
        void onSketchDismissed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getArguments()!=null) {
            DeviceInfo info = getArguments().getParcelable("device_info");
        }
    }

    @Override
    public boolean onBackPressed() {
        // pagerFragment is cleared here once it is no longer added; while it is added,
        // super.onBackPressed is not reached. Back is then consumed only to collapse an expanded sketch menu.
        if(pagerFragment!=null && !pagerFragment.isAdded()) {
            pagerFragment = null;
        }
        if(pagerFragment!=null) {
            if(pagerFragment.isSketchExpanded()) {
                pagerFragment.collapseSketchMenu();
                return true;
            } else {
                return false;
            }
        }
        // With no pager on top, back handling falls to GalleryFragmentBase.
        return super.onBackPressed();
    }

    @Override
    protected void openAlbumPage() {
        // Starts AlbumPage in content-picking mode ("get-content" true). The page receives the
        // same type-bits value that is used to look up the top media set path.
        Bundle data = new Bundle();
        data.putBoolean("get-content", true);
        data.putInt("type-bits", 5);
        data.putString("media-path", getDataManager().getTopSetPath(5));
        getAppBridge().startPage(AlbumPage.class, data);
    }

    /**
     * A listener set after a sketch event or photo open does not receive that earlier event.
     */
    public void setSketchListener(SketchListener sketchListener) {
        this.sketchListener = sketchListener;
    }

    public void setOpenListener(PhotoOpenListener openListener) {
        this.openListener = openListener;
    }
}
