/*
 * Connects and disconnects the A2DP audio profile for the Bluetooth device that HostControlGateway
 * reports, and reports each outcome by posting an AudioStateEvent on the EventBus. initAdapter
 * must run first: it stores the default adapter and requests an A2DP proxy, which arrives later
 * through profileListener, and until it arrives connect attempts return false. connectAudioAsync
 * moves to the main thread, checks the stored setting and a 1x1 video size, requests
 * BLUETOOTH_CONNECT above SDK 30, and then goes through connectIfAllowed to connectToDevice. A
 * broadcast receiver stays registered from a connect attempt until a disconnect or a failed
 * connect call, and it turns A2DP state changes into notifications and events.
 */
package com.teltetix.iezvu.helper;

import app.auth.AppStorage;
import app.auth.AuthIntentFactory;
import app.common.DebugHistory;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.debug.DebugInfo;
import device.BluetoothDeviceInfo;
import app.event.AudioStateEvent;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.iezvu.app.Application;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

public class BluetoothAudioHelper {
    /**
     * Set by profileListener once the A2DP service binds, and null before that or after
     * requestA2dpProxy closes the old proxy; connectBluetoothDevice does nothing while it is null.
     */
    private BluetoothA2dp a2dpProfile;
    /**
     * Set by initAdapter and null on hardware without Bluetooth, in which case connectToDevice and
     * disconnectDevice return false.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Guards registration so connectionReceiver is registered once and is only unregistered when
     * registered, since Context.unregisterReceiver throws IllegalArgumentException for an unknown
     * receiver.
     */
    private boolean receiverRegistered = false;

    /**
     * Delivered asynchronously after getProfileProxy; only the A2DP proxy is kept, and other
     * profiles and service disconnects are only logged.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d("BtAudioHelper", "connected profile " + profile);
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d("BtAudioHelper", "disconnected profile " + profile);
        }
    };


    /**
     * Registered by registerReceiver; the three ACL actions are matched but do nothing, so only
     * the A2DP connection state change produces notifications and events.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BtAudioHelper", "Receive action " + action);
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {

            } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing EXTRA_STATE defaults to 0, so it is handled like a disconnect; 0 and 2
                // are BluetoothProfile.STATE_DISCONNECTED and STATE_CONNECTED, and the connecting
                // (1) and disconnecting (3) states post nothing.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
                if (state == 0) {
                    String message = "[Failure]" + "Bluetooth connection failed";

                    // The notification depends on the user's notification setting, but the event
                    // below is posted either way.
                    if(AppStorage.isNotificationEnabled(context))
                        DebugHistory.saveAndShow(context, new DebugInfo(message, "Audio being played on your phone"),
                                NotificationHelper.NotificationId.NOTIFICATION_BT_AUDIO);
                    AudioStateEvent ev = new AudioStateEvent(false);
                    EventBus.getDefault().post(ev);
                } else if (state == 2) {
                    String message = "[Success]" + "Bluetooth connection successed";
                    if(AppStorage.isNotificationEnabled(context))
                        DebugHistory.saveAndShow(context, new DebugInfo(message, "Sending audio to TV via Bluetooth"),
                            NotificationHelper.NotificationId.NOTIFICATION_BT_AUDIO);
                    AudioStateEvent ev = new AudioStateEvent(true);
                    EventBus.getDefault().post(ev);
                }
            }
        }
    };


    /**
     * For a bonded device, calls BluetoothA2dp.connect by reflection and returns its Boolean
     * result; for an unbonded device it returns createBond's result, which only says whether
     * bonding started. With a null proxy or device it returns false and changes nothing.
     */
    private boolean connectBluetoothDevice(BluetoothDevice mDevice) {
        boolean connected = false;
        if (a2dpProfile != null && mDevice != null) {

            // Registers before connecting so the ACTION_CONNECTION_STATE_CHANGED broadcast from
            // this attempt is caught.
            registerReceiver(Application.getContext());

            if (bluetoothAdapter.getBondedDevices().contains(mDevice)) {
                Method mMtd = null;
                try {
                    mMtd = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                    // The result is unboxed from the reflected call; a missing method, an
                    // invocation error or a null result all end up in the catch below.
                    connected = (Boolean) mMtd.invoke(a2dpProfile, mDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure removes the receiver and posts a false event, so listeners learn
                    // the attempt has ended.
                    unregisterReceiver(Application.getContext());
                    AudioStateEvent ev = new AudioStateEvent(false);
                    EventBus.getDefault().post(ev);
                }
            } else {
                connected = mDevice.createBond();
            }
        }
        return connected;
    }

    /**
     * Unregisters the receiver before disconnecting, so the resulting state-0 broadcast does not
     * show a failure notification; the false event is posted directly instead. Returns true only
     * when the reflected disconnect ran without throwing. A null proxy or device posts a false
     * event and returns false, while reflection errors are logged and return false with no event.
     */
    private boolean disconnectProfile(BluetoothProfile proxy, BluetoothDevice dev){
        boolean disconnected = false;
        if (proxy != null && dev != null) {
            unregisterReceiver(Application.getContext());

            try {
                // Looks the method up on the runtime class of proxy, so any profile proxy with a
                // public disconnect(BluetoothDevice) method works.
                Method disconnectMethod = proxy.getClass().getMethod("disconnect", BluetoothDevice.class);
                disconnectMethod.invoke(proxy, dev);
                disconnected = true;

                AudioStateEvent ev = new AudioStateEvent(false);
                EventBus.getDefault().post(ev);
            } catch (NoSuchMethodException e) {
                Log.d("BtAudioHelper", "No disconnect method in the " + proxy.getClass().getName()
                        + " class, ignoring request.");
            } catch (InvocationTargetException | IllegalAccessException e) {
                Log.d("BtAudioHelper", "Could not execute method 'disconnect' in profile "
                        + proxy.getClass().getName() + ", ignoring request.", e);
            }
        }
        else
        {
            AudioStateEvent ev = new AudioStateEvent(false);
            EventBus.getDefault().post(ev);
        }
        return disconnected;
    }


    /**
     * Returns null when no gateway instance exists; callers check the result for null before using
     * it.
     */
    private BluetoothDeviceInfo getCurrentDevice(){
        HostControlGateway gateway = HostControlGateway.getInstance();
        if (gateway == null) {
            return null;
        }
        return gateway.getBluetoothDevice();
    }

    /**
     * Builds the filter on every call but registers only when not already registered.
     */
    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        if (!this.receiverRegistered) {
            context.registerReceiver(connectionReceiver, filter);
            this.receiverRegistered = true;
        }
    }


    /**
     * Must receive the same context that registered the receiver; both callers pass
     * Application.getContext().
     */
    private void unregisterReceiver(Context context) {
        if (this.receiverRegistered) {
            context.unregisterReceiver(connectionReceiver);
            this.receiverRegistered = false;
        }
    }

    /**
     * deviceInfo must not be null; getRemoteDevice throws IllegalArgumentException for a malformed
     * address string.
     */
    public boolean connectToDevice(BluetoothDeviceInfo deviceInfo) {
        if (bluetoothAdapter == null) return false;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceInfo.getBd_addr());
        return connectBluetoothDevice(device);
    }

    /**
     * Returns false when there is no gateway or no current device; otherwise it returns
     * disconnectDevice's result.
     */
    public boolean disconnectCurrentDevice() {
        if (HostControlGateway.getInstance() == null) {
            return false;
        }
        BluetoothDeviceInfo currentDevice = getCurrentDevice();
        if (currentDevice != null) {
            return disconnectDevice(currentDevice);
        }
        return false;
    }

    /**
     * If the A2DP proxy has not arrived yet, disconnectProfile posts a false event and returns
     * false.
     */
    public boolean disconnectDevice(BluetoothDeviceInfo bluetoothDeviceInfo) {
        if (bluetoothAdapter == null)
            return false;
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothDeviceInfo.getBd_addr());
        return disconnectProfile(a2dpProfile, bluetoothDevice);
    }

    /**
     * Posts the work to the main looper, so the permission request and the activity launch run on
     * the UI thread while this method returns immediately.
     */
    public void connectAudioAsync(){

        Handler mainHandler = new Handler( Looper.getMainLooper() );
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean flag = AppStorage.isBtAudioEnabled(Application.getContext());
                BluetoothDeviceInfo info = getCurrentDevice();
                // Acts only when a current device exists and the player reports a 1x1 video size;
                // otherwise nothing is posted, not even a false event.
                if(info!=null && MediaPlayerManager.getInstance().getVideoWidth() == 1 &&
                        MediaPlayerManager.getInstance().getVideoHeight()==1 ) {
                    // When the stored Bluetooth audio setting is off, a false event is posted
                    // instead of connecting.
                    if (flag) {
                        final Activity activity = MediaPlayerManager.getInstance().getActivity();
                        // BLUETOOTH_CONNECT is a runtime permission from API 31, so it is
                        // requested only above 30; older versions connect directly.
                        if (Build.VERSION.SDK_INT > 30) {
                            Dexter.withActivity(activity).withPermission(Manifest.permission.BLUETOOTH_CONNECT).withListener(new PermissionListener() {
                                boolean rationaleShown = false;

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    AudioStateEvent ev = new AudioStateEvent(false);
                                    EventBus.getDefault().post(ev);
                                }

                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    connectIfAllowed(info, activity);
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    // Continues to the system prompt without showing any rationale
                                    // screen.
                                    if (!rationaleShown) {
                                        token.continuePermissionRequest();
                                    }
                                }
                            }).check();
                        } else {
                            connectIfAllowed(info, activity);
                        }
                    } else {
                        AudioStateEvent ev = new AudioStateEvent(false);
                        EventBus.getDefault().post(ev);
                    }
                }
            }
        });


    }

    /**
     * Closes any existing proxy and clears the field before requesting a new one, so connect
     * attempts fail until profileListener delivers the replacement. Needs bluetoothAdapter to have
     * been set by initAdapter.
     */
    public void requestA2dpProxy(Activity activity) {
        if (a2dpProfile != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            a2dpProfile = null;
        }
        bluetoothAdapter.getProfileProxy(activity.getApplicationContext(), profileListener, BluetoothProfile.A2DP);
    }

    /**
     * Returns false and leaves the adapter null when the device has no Bluetooth; on success the
     * A2DP proxy has only been requested and arrives later.
     */
    public boolean initAdapter(Activity activity) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        requestA2dpProxy(activity);
        return true;
    }

    public boolean isAdapterEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }


    /**
     * Connects at once when the adapter is on. Otherwise it launches the AuthIntentFactory intent
     * through ActivityLauncher and connects only on RESULT_OK, posting a false event for any other
     * result. A null activity returns without posting an event.
     */
    private void connectIfAllowed(BluetoothDeviceInfo info, Activity activity) {
        if(isAdapterEnabled()) {
            connectToDevice(info);
        }
        else {
            if(activity == null)
                return;
            Intent intent = AuthIntentFactory.createIntent(activity);
            ActivityLauncher launcher = new ActivityLauncher(activity);
            launcher.startForResult(intent, new ActivityLauncher.ResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent intent) {
                    if (resultCode == Activity.RESULT_OK) {
                        connectToDevice(info);
                    } else {
                        AudioStateEvent ev = new AudioStateEvent(false);
                        EventBus.getDefault().post(ev);
                    }
                }
            });
        }
    }
}
