/*
 * Hosts the IP camera screens: it starts with a camera list fragment, opens a search fragment on
 * request, and when a camera is chosen connects to it with a DeviceConnectTask. On that result it
 * either shows a failure dialog or opens a player fragment for the camera's stream. All three
 * fragments share one container, and each is looked up by its class simple name as tag before it
 * is added, so a second request while one is present does nothing. The activity also acts as a
 * registry that forwards each found device to every listener added through addListener.
 */
package com.teltetix.iezvu.ipcam;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.BaseEZCastActivity;

import discovery.DeviceConnectTask;
import ipcamdevice.CamDevice;
import ipcamdevice.CamStreamProfile;
import app.ipcam.IPCamListFragment;
import app.ipcam.IpCamPlayerFragment;
import app.ipcam.IpCamSearchFragment;
import ipcamlistener.IPCamListener;
import ipcamlistener.IPCamRegistry;
import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask;
import app.util2.StreamingStandby;

import java.util.ArrayList;

public class IPCamActivity extends BaseEZCastActivity implements IPCamListener, IPCamRegistry {
    private ServiceBitmask.ServiceType serviceType;
    /**
     * Main-looper handler that brings connect results back to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The callback's result is posted to handler, so showConnectFailedDialog and
     * showPlayerFragment, which touch dialogs and fragment transactions, run on the main thread
     * whatever thread the task reports from.
     */
    private void connectToDevice(CamDevice device) {
        new DeviceConnectTask(device, this, new DeviceConnectTask.ConnectCallback() {
            @Override
            public void onConnectResult(boolean success, CamDevice device, String streamUrl) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // On failure only the dialog appears and the list stays as it is; on
                        // success the device handed back by the callback, not the one passed in,
                        // goes to the player.
                        if (!success) {
                            showConnectFailedDialog();
                        }else{
                            showPlayerFragment(device);
                        }

                    }
                });

            }
        }).start();
    }

    @Override
    public TextView getDeviceNameView() {
       return null;
    }

    @Override
    public TextView getSsidView() {
        return null;
    }

    private void addListFragment() {
        // The tag lookup keeps a recreated activity, whose fragment manager restores the list
        // itself, from getting a second copy.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(IPCamListFragment.class.getSimpleName());
        if (fragment == null) {
            IPCamListFragment ipcamListFragment = new IPCamListFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Added without addToBackStack, so the list is the base screen that back returns to
            // from search or player.
            transaction.add(R.id.main_container, ipcamListFragment, IPCamListFragment.class.getSimpleName());
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state was saved, at the cost of losing it if the activity is later restored from
            // that state.
            transaction.commitAllowingStateLoss();
        }
    }

    private void showConnectFailedDialog() {
        // The connect result can arrive after the user has left; showing a dialog on a finishing
        // or destroyed activity fails with a bad window token, so it returns quietly then.
        if (isFinishing() || isDestroyed()) return;
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).
                setTitle(R.string.text_msg_title_unable_to_connect_ipcam).
                setMessage(R.string.text_msg_hint_unable_to_connect_ipcam).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    private void showPlayerFragment(CamDevice cd) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(IpCamPlayerFragment.class.getSimpleName());
        if (fragment == null) {
            // Only the first stream profile is used, so the device must have at least one or
            // get(0) throws.
            CamStreamProfile profile = (CamStreamProfile) cd.getProfiles().get(0);
            Uri uri = Uri.parse(profile.getStreamUri());
            // Percent-encoding keeps ':' or '@' in the credentials from breaking the URL; for
            // example user "admin" and password "a@b" give "admin:a%40b".
            String userInfo = Uri.encode(cd.getUsername()) + ":" + Uri.encode(cd.getPassword());
            // The camera credentials are passed as the user info part of the stream URL
            String url = uri.getScheme() + "://" + userInfo + "@" + uri.getAuthority() + uri.getPath()
                    + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "");

            IpCamPlayerFragment ipCamPlayerFragment = new IpCamPlayerFragment(url);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // addToBackStack(null) makes back pop the player and show the list again.
            transaction.add(R.id.main_container, ipCamPlayerFragment, IpCamPlayerFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Opened from onSearchClicked; like the player it goes on the back stack and is guarded by its
     * tag against duplicates.
     */
    private void showSearchFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(IpCamSearchFragment.class.getSimpleName());
        if (fragment == null) {
            IpCamSearchFragment ipCamSearchFragment = new IpCamSearchFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_container, ipCamSearchFragment, IpCamSearchFragment.class.getSimpleName()).addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }


    @Override
    protected void initToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Reads serviceType, so it must run after onCreate sets it; called earlier it would throw
        // NullPointerException.
        toolbar.setTitle(serviceType.getTextRes());
        toolbar.setNavigationIcon(getDrawable(R.drawable.ic_home));
        // Installing the toolbar as the action bar makes its navigation icon arrive as
        // android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);

    }
    @Override
    public void onDeviceSelected(CamDevice device) {
    // Hops onto the UI thread before starting the connect, since the caller may be on another
    // thread.
    runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectToDevice(device);
            }
        });
    }
    /**
     * Created in onCreate; addListener rejects duplicates, so each listener gets a device once per
     * addDevice.
     */
    private ArrayList<IPCamListener> ipCamListeners;
    @Override
    public void addListener(IPCamListener deviceListener) {
        if(!ipCamListeners.contains(deviceListener)){
            ipCamListeners.add(deviceListener);
        }
    }

    @Override
    public void onSearchClicked() {
       showSearchFragment();
    }

    @Override
    public void removeListener(IPCamListener deviceListener) {
        if(ipCamListeners.contains(deviceListener)){
            ipCamListeners.remove(deviceListener);
        }
    }

    @Override
    public void addDevice(String name, CamDevice device) {
        // Forwards in insertion order; with no listeners the device is simply dropped.
        for(IPCamListener ipCamListener: ipCamListeners){
            ipCamListener.addDevice(name,device);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener list is made before super.onCreate, which attaches the fragments of a
        // recreated activity, and they call addListener as they attach.
        ipCamListeners = new ArrayList<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipcam);
        MediaPlayerManager.getInstance().setActivity(this);
        // The service type is set before initToolbar reads it.
        serviceType = ServiceBitmask.ServiceType.SERVICE_IPCAM;
        initToolbar();
        StreamingStandby.startStandbyImage(this);
        // On recreation the tag check in addListFragment keeps the restored list instead of adding
        // another.
        addListFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home icon closes the whole activity rather than popping the fragment back stack.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaPlayerManager.getInstance().onActivityPaused(null);
    }
}
