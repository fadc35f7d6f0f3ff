/*
 * Shows the gallery fragment in a caller-given container after starting the standby image. The
 * object registers itself as the fragment's sketch and photo-open listener, and forwards each
 * callback to the hosting activity when that activity implements the matching interface. The
 * storage permission requested depends on the Android API level.
 */
package app.service;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;

import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;
import app.util2.StreamingStandby;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.GalleryFragment;
import com.teltetix.ezdisplay.view.SketchView;

public class PhotoService extends EzCastPlugin implements GalleryFragment.SketchListener, GalleryFragment.PhotoOpenListener {

    /**
     * Set only in connect's creation branch. While null, the forwarding callbacks do nothing.
     */
    private GalleryFragment.SketchListener sketchListener;
    private GalleryFragment.PhotoOpenListener openListener;
    private String tag = PhotoService.class.toString();

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    public void connect(Activity activity, int container, DeviceInfo info, Bundle uri, String host) {
        // Runs on every connect, before the fragment transaction, including when an existing
        // fragment is reattached.
        StreamingStandby.startStandbyImage(activity);

        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // A caller-supplied Bundle is reused, so the keys below are written into the caller's
        // object.
        Bundle args = uri;
        if (args == null) {
            args = new Bundle();
        }
        // The container id travels to the fragment under this key.
        args.putInt("photo_pager_bundle_key", container);
        args.putParcelable("device_info", info);

        GalleryFragment fragment = (GalleryFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new GalleryFragment();
            fragment.setSketchListener(this);
            fragment.setOpenListener(this);

            // The activity is captured only when a new fragment is created. On reattach the fields
            // keep the activity from the earlier creation.
            if (activity instanceof GalleryFragment.SketchListener) {
                sketchListener = (GalleryFragment.SketchListener) activity;
            }
            if (activity instanceof GalleryFragment.PhotoOpenListener) {
                openListener = (GalleryFragment.PhotoOpenListener) activity;
            }

            fragment.setArguments(args);
            ft.add(container, fragment, tag);
        } else {
            ft.attach(fragment);
        }
        ft.commit();
    }

    @Override
    public void onSketchReady(SketchView mSketchView) {
        if (sketchListener != null) {
            sketchListener.onSketchReady(mSketchView);
        }
    }

    @Override
    public boolean isBackHandled() {
        if (sketchListener != null) {
            return sketchListener.isBackHandled();
        }
        // With no activity listener, back is reported as handled.
        return true;
    }

    @Override
    public void onSketchDismissed() {
        if (sketchListener != null) {
            sketchListener.onSketchDismissed();
        }
    }

    @Override
    public void onPhotoOpened() {
        if (openListener != null) {
            openListener.onPhotoOpened();
        }
    }

    @Override
    public String[] getRequiredPermissions() {
        // API level 33 (Android 13) introduced READ_MEDIA_IMAGES; earlier levels use
        // READ_EXTERNAL_STORAGE.
        if(Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_PHOTO.getServiceName();
    }
}
