/*
 * Cloud-storage plugin with two entry points: launchApp shows a chooser dialog, and connect places
 * a file-list fragment into the container. Choosing Dropbox or SAF starts EzCastActivity with the
 * choice stored under cloudServiceKey, and connect reads that same key from the activity's intent
 * to pick the SAF or Dropbox fragment. The netdiskOpened flag links the chooser's select and
 * cancel callbacks, so the netdisk handler is told about a close only after it was told about an
 * open.
 */
package app.service;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.iezvu.CloudStorageListDialogFragment;
import com.teltetix.iezvu.SafFragment;
import com.teltetix.iezvu.activity.DeviceActivity;
import com.teltetix.iezvu.activity.EzCastActivity;
import com.teltetix.iezvu.fragment.DropboxListFragment;

import app.analytics.Analytics;
import app.control.MediaPlayerManager;
import app.host.AppLauncher;
import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;

public class CloudStorageService extends EzCastPlugin implements AppLauncher {
    /**
     * Used as the fragment tag for both list fragments and returned by getFragmentTag.
     */
    private String tag = CloudStorageService.class.toString();
    private String cloudServiceKey = "com.teltetix.iezvu.newflow.service.cloudstorage.key";
    /**
     * Set only when Dropbox or SAF is chosen; connect reads its own local copy from the intent
     * instead.
     */
    private String selectedCloudService;
    /**
     * This class only ever sets it to true; onCancel checks it before reporting a close to the
     * netdisk handler.
     */
    private boolean netdiskOpened = false;

    private void showCloudStorageListDialog(final Activity activity, final DeviceInfo devInfo, Bundle extras, String arg){
        final CloudStorageListDialogFragment cloudStorageListDialog = new CloudStorageListDialogFragment();
        // Read once when the dialog is built, then forwarded to whichever activity the selection
        // launches.
        final DeviceActivity.ConnectionState connectionState = (DeviceActivity.ConnectionState)extras.getSerializable(DeviceActivity.CONNECTION_STATE_KEY);
        cloudStorageListDialog.setListener(new CloudStorageListDialogFragment.CloudStorageListener() {
            @Override
            public void onSelected(String packageName) {
                Analytics.sendScreen("ezcast/cloudstorage/" + packageName);

                // When the player has no netdisk handler, this branch launches nothing and only
                // the dismiss below runs.
                if(packageName.equals("com.baidu.netdisk")){
                    if(MediaPlayerManager.getInstance().getPlayer().getNetdiskHandler() != null) {
                        netdiskOpened = true;
                        MediaPlayerManager.getInstance().getPlayer().getNetdiskHandler().onNetdiskOpened();
                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                        intent.putExtra(DeviceActivity.CONNECTION_STATE_KEY, connectionState);
                        activity.startActivity(intent);
                    }
                }else if("Dropbox".equals(packageName) || "SAF".equals(packageName)){
                    selectedCloudService = packageName;
                    Intent intent = new Intent(activity, EzCastActivity.class);
                    intent.putExtra("ezcast.servicebit.ezcastactivity.bundle", 4096);
                    intent.putExtra(cloudServiceKey, selectedCloudService);
                    intent.putExtra(DeviceActivity.CONNECTION_STATE_KEY, connectionState);
                    activity.startActivityForResult(intent, 12331);
                }else{
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                    intent.putExtra(DeviceActivity.CONNECTION_STATE_KEY, connectionState);
                    activity.startActivity(intent);
                }
                // Runs after all three branches, so the dialog closes even when the netdisk branch
                // launched nothing.
                cloudStorageListDialog.dismiss();
            }

            @Override
            public void onCancel() {
                // Both conditions must hold: a handler exists and an open was reported earlier in
                // this instance.
                if(MediaPlayerManager.getInstance().getPlayer().getNetdiskHandler() != null) {
                    if(netdiskOpened){
                        MediaPlayerManager.getInstance().getPlayer().getNetdiskHandler().onNetdiskClosed();
                    }
                }
            }
        });
        cloudStorageListDialog.show(activity.getFragmentManager(), CloudStorageListDialogFragment.class.toString());
    }

    /**
     * Reattaches an existing fragment found under the tag. The device info put into extras
     * therefore reaches only a newly created fragment.
     */
    private void showDropboxList(Activity activity, int containerId, Bundle extras, DeviceInfo device) {
        DropboxListFragment fragment;
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        extras.putParcelable("DEVICE_INFO_KEY", device);
        fragment = (DropboxListFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new DropboxListFragment();
            fragment.setArguments(extras);
            ft.add(containerId, fragment, tag);
        } else {
            ft.attach(fragment);
        }

        ft.commit();
    }

    /**
     * Unlike showDropboxList, this always adds a fresh SafFragment without looking for an existing
     * one, and it stores the device under a different key.
     */
    private void showSafList(Activity activity, int containerId, Bundle extras, DeviceInfo device) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        extras.putParcelable("device info bundle key", device);
        SafFragment safFragment = new SafFragment();

        // The sketch listener is wired only when the hosting activity implements the interface.
        if (activity instanceof SketchFragment.SketchVisibilityListener) {
            safFragment.setSketchListener((SketchFragment.SketchVisibilityListener) activity);
        }

        safFragment.setArguments(extras);

        ft.add(containerId, safFragment, tag);
        ft.commit();
    }

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE.getServiceName();
    }

    @Override
    public void connect(Activity activity, int containerId, DeviceInfo devInfo, Bundle extras, String arg) {
        // Uses the activity's own intent extras rather than the extras parameter; a null bundle
        // would throw on getString.
        Bundle bundle = activity.getIntent().getExtras();
        String selectedCloudService = bundle.getString(cloudServiceKey);

        // For example, "saf" or "SAF" opens the SAF list, while "Dropbox", any other value or a
        // missing key opens the Dropbox list.
        if(selectedCloudService != null) {
            if (selectedCloudService.equalsIgnoreCase("SAF")) {
                showSafList(activity, containerId, bundle, devInfo);
            } else {
                showDropboxList(activity, containerId, bundle, devInfo);
            }
        }else{
            showDropboxList(activity, containerId, bundle, devInfo);
        }
    }

    @Override
    public void launchApp(Activity activity, DeviceInfo devInfo, Bundle extras, String arg) {
        showCloudStorageListDialog(activity, devInfo, extras, arg);
    }

    /**
     * The same two storage permissions are returned at every API level, unlike VideoService.
     */
    @Override
    public String[] getRequiredPermissions() {
        return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
