/*
 * Shows a live camera view for a device inside an activity's layout, reusing one
 * LiveCamViewerFragment found by a fixed tag. connect creates or reattaches that fragment and
 * registers this plugin as the fragment's sketch listener. Each sketch callback is then forwarded
 * to the hosting activity when that activity implements the same listener interface. The listener
 * field is the only shared state.
 */
package app.service;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;
import com.teltetix.ezdisplay.view.SketchView;

public class CameraService extends EzCastPlugin implements LiveCamViewerFragment.SketchListener {
    private String tag = CameraService.class.toString();

    /**
     * Null until a connect that creates the fragment finds an activity implementing
     * SketchListener; the callbacks below check it, so without one they do nothing.
     */
    private LiveCamViewerFragment.SketchListener listener = null;

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    public void connect(Activity activity, int layoutId, DeviceInfo deviceInfo, Bundle args, String option) {
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (args == null) {
            args = new Bundle();
        }

        // The device info rides in the arguments, but only a newly created fragment receives them;
        // a reattached fragment keeps its earlier arguments.
        args.putParcelable("com.teltetix.LiveCamViewerFragment.device_info", deviceInfo);

        // Do we already have a fragment?
        LiveCamViewerFragment fragment = (LiveCamViewerFragment) manager.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = new LiveCamViewerFragment();
            fragment.setArguments(args);
            fragment.setSketchListener(this);

            // Captured only on this branch, so a reattach keeps whatever listener an earlier
            // connect stored.
            if (activity instanceof LiveCamViewerFragment.SketchListener) {
                this.listener = (LiveCamViewerFragment.SketchListener) activity;
            }

            transaction.add(layoutId, fragment, tag);
        } else {
            // Reuses the fragment found by tag instead of adding a second copy into the layout.
            transaction.attach(fragment);
        }
        transaction.commit();
    }

    @Override
    public void onSketchHidden() {
        if (this.listener != null) {
            this.listener.onSketchHidden();
        }
    }

    @Override
    public void onSketchShown(SketchView sketchView) {
        if (this.listener != null) {
            this.listener.onSketchShown(sketchView);
        }
    }

    @Override
    public boolean isSketchEnabled() {
        if (this.listener != null) {
            return this.listener.isSketchEnabled();
        }

        // With no host listener, sketching defaults to enabled.
        return true;
    }

    /**
     * This method is required by subclasses to return a list of required
     * permissions for running the plugin.
     *
     * @return an array of permission identifiers as per the Android SDK params types
     */
    @Override
    public String[] getRequiredPermissions() {
        // Both permissions are requested on every SDK level, with no version check.
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_CAMERA.getServiceName();
    }
}
