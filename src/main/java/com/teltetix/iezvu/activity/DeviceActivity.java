/*
 * Base screen for finding, connecting to and showing a casting device, with host control requests
 * from the device. Picking an item in the DeviceListDialog runs onDeviceSelected. It reports the
 * old device gone over the JS bridge and asks the item to connect; on success onDeviceConnected
 * resets the player session, saves the name, opens a DeviceHandler session in setupConnection, and
 * then either asks for host control or applies the device. The int connectState is static, so
 * every DeviceActivity instance shares it: it becomes 2 after a connect and 0 after a failure or
 * reset, and showDeviceList refuses to open while it is 2. Device and config listeners are added
 * in onResume and removed in onPause; subclasses supply the name and SSID views and the toolbar.
 */
package com.teltetix.iezvu.activity;

import app.auth.AppConfig;
import app.auth.AppStorage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.ezdisplay.utils.AppUtils;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.devicelist.item.DeviceItem;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;
import com.teltetix.iezvu.helper.HostControlGateway;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;

import devicefilter.DeviceCollectorListener;
import app.common.AppSettings;
import app.common.DebugHistory;
import app.common.DevicePrefs;
import app.ui.ConfirmationListener;
import com.teltetix.iezvu.debug.DebugInfo;
import device.DeviceEvents;
import devicelist.DeviceListDialog;

import app.guide.SetupWizardController;

import app.control.MediaPlayerManager;

import app.session.DeviceHandler;
import app.session.HostSession;

import app.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltetix.androidaiurjsproxy.bridge.JsBridgeManager;

public abstract class DeviceActivity extends AppCompatActivity
        implements DeviceEvents.DeviceListener, HostControlGateway.HostControlListener, DeviceHandler.Callback,
        DeviceListDialog.DeviceSelectionListener {
    /**
     * Intent extra key; onCreate reads a serialized ConnectionState under it so a new screen
     * starts with its caller's state.
     */
    public static String CONNECTION_STATE_KEY = "com.teltetix.iezvu.activity.CONNECTION_STATE_ID";
    protected int mode = 1;
    /**
     * Static, so shared across screens. Here 0 means failed or reset and 2 means connected;
     * EzCastActivity sets 1 before it opens the list from its menu.
     */
    protected static int connectState = 0;
    protected boolean active = true;
    /**
     * Per-screen state that chooses the menu icon; it is separate from the shared int
     * connectState.
     */
    public ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Created lazily on first showLoading and reused afterwards.
     */
    private Dialog loadingDialog;
    private AppConfig.StateListener stateListener;
    /**
     * Each entry is added as a filter to the list dialog every time showDeviceList opens it.
     */
    private ArrayList<DeviceCollectorListener> pendingItems = new ArrayList<>();

    /**
     * Builds the dialog from loading_dialog on first use, not cancelable, so the user can't close
     * it with back. A hide before any show still builds the dialog and then dismisses it.
     */
    private void showLoading(boolean shown) {
        if (loadingDialog == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setView(R.layout.loading_dialog);
            alertDialogBuilder.setCancelable(false);
            loadingDialog = alertDialogBuilder.create();
        }
        if (shown) {
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Posts the update to the UI thread so connection callbacks can call it from other threads;
     * the view shows "SSID : " plus the device name.
     */
    private void updateSsid(final DeviceInfo deviceInfo) {
        if (getSsidView() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSsidView().setText("SSID : " + deviceInfo.getName());
                }
            });
        }

    }

    private void refreshStatus(DeviceInfo deviceInfo) {
        updateSsid(deviceInfo);
        updateDeviceName(deviceInfo);
    }

    /**
     * Class.toString yields "class " plus the class name; add and find both use this tag, so
     * getDeviceListFragment finds the dialog that showDeviceList added.
     */
    private String getFragmentTag() {
        return DeviceListDialog.class.toString();
    }

    public abstract TextView getDeviceNameView();

    public abstract TextView getSsidView();

    protected abstract void initToolbar();

    private boolean isLoadingShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * commit writes synchronously, so the name is stored before onDeviceConnected goes on.
     */
    private void saveDeviceName(String name) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = p.edit();
        edit.putString("com.teltetix.iezvu.device_name", name);
        edit.commit();
    }

    /**
     * Sends onConnectToDevice with the device JSON to the JS bridge. For a PigeonDeviceInfo whose
     * OTA config isn't loaded yet, it registers a listener and starts the fetch, so the event goes
     * out only once the config arrives; with no gateway instance nothing is sent. Demo devices
     * send nothing. JSON errors are logged.
     */
    private void notifyConnected(final DeviceInfo info) {
        try {
            if (info instanceof PigeonDeviceInfo) {
                HostControlGateway pigeonHelperInstance = HostControlGateway.getInstance();
                if (pigeonHelperInstance != null) {
                    String otaConfigData = pigeonHelperInstance.getOtaConfigData();
                    if (otaConfigData == null) {
                        // report the connection once the OTA config has been fetched
                        pigeonHelperInstance.addOtaConfigListener(new HostControlGateway.OtaConfigListener() {
                            @Override
                            public void onOtaConfig(String data) {
                                try {
                                    JsBridgeManager.getInstance().sendEvent("onConnectToDevice", AppUtils.buildDeviceJson(info).toString(), null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        pigeonHelperInstance.fetchOtaConfig();
                    } else {
                        JsBridgeManager.getInstance().sendEvent("onConnectToDevice", AppUtils.buildDeviceJson(info).toString(), null);
                    }
                }

            } else if (!(info instanceof DemoDeviceInfo)) {
                JsBridgeManager.getInstance().sendEvent("onConnectToDevice", AppUtils.buildDeviceJson(info).toString(), null);
            }
        } catch (JSONException e) {
            Logger.log("DeviceActivity", "Faild to convert deviceInfo into json object with error : " + e.getMessage());
        }

    }

    /**
     * Payload has a single field, for example {"deviceid": id} with the id from
     * AppUtils.getDeviceId.
     */
    private void notifyDisconnected(DeviceInfo info) {
        try {
            String deviceId = AppUtils.getDeviceId(info);
            JSONObject json = new JSONObject();
            json.put("deviceid", deviceId);
            JsBridgeManager.getInstance().sendEvent("onDisconnectFromDevice", json.toString(), null);
        } catch (JSONException e) {
            Logger.log("DeviceActivity", "Faild to convert deviceInfo into json object with error : " + e.getMessage());
        }
    }


    /**
     * Result code 10001 with the new info under the "changed device info" extra; the caller
     * receives it when this screen finishes.
     */
    private void returnResult(DeviceInfo deviceInfo) {
        Intent intent = new Intent();
        intent.putExtra("changed device info", deviceInfo);
        setResult(10001, intent);
    }

    /**
     * AppConfig singleton, bound in onCreate and loadDeviceConfig; stateListener is added to it in
     * onResume and removed in onPause.
     */
    protected AppConfig hostManager = AppConfig.getInstance();

    protected void setConnectState(int state) {
        connectState = state;
    }

    protected void updateDeviceName(final DeviceInfo deviceInfo) {
        if (getDeviceNameView() != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String value = DevicePrefs.getDeviceName(DeviceActivity.this);
                    getDeviceNameView().setText(value);
                }
            });
    }

    /**
     * When connectSession returns null, the update check, the list fetch and start2 are skipped,
     * but the device is still stored on both this screen and the manager.
     */
    protected void setupConnection(DeviceInfo deviceInfo) {
        connector = MediaPlayerManager.getInstance().connectSession(this, deviceInfo);
        // Stored after connectSession, which compares it with the previous device, and before start2,
        // which may finish at once and read it (as do state 2 and the remote check after this).
        this.deviceInfo = deviceInfo;
        MediaPlayerManager.getInstance().setDeviceInfo(deviceInfo);
        if (connector != null) {
            RemoteSchemaHelper.checkAiurUpdate(this, deviceInfo, connector.getUrlParameter(deviceInfo));
            RemoteSchemaHelper.fetchDlnaList(this, deviceInfo, connector.getUrlParameter(deviceInfo));
            connector.start2(this, deviceInfo);
        }
    }

    /**
     * Refreshes the views and replaces the pending activity result on every change.
     */
    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        refreshStatus(deviceInfo);
        returnResult(deviceInfo);
    }

    /**
     * Always hides the loading dialog first. It opens nothing if a visible list is already
     * attached, if a device is connected, or if the screen is finishing.
     */
    protected void showDeviceList(boolean scanning) {
        hideLoading();
        DeviceListDialog devicelistDialog = getDeviceListFragment();
        if (devicelistDialog != null && !devicelistDialog.isHidden()) {
            return;
        }

        // State 2 means connected; a caller that wants the list anyway must first set another
        // state, as EzCastActivity does with 1.
        if (connectState == 2)
            return;
        if (!isFinishing()) {
            if (devicelistDialog == null) {
                devicelistDialog = new DeviceListDialog();
            }
            devicelistDialog.setScanning(scanning);
            for (DeviceCollectorListener item : pendingItems) {
                devicelistDialog.addFilter(this, item);
            }

            // commitAllowingStateLoss lets the dialog be added after the state is saved instead of
            // throwing.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(devicelistDialog, getFragmentTag());
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows loading, then checks after 30000 ms (30 s) on the main looper. If loading is still up,
     * the screen is alive and the connector is a HostSession, the connect is treated as timed out.
     */
    protected void startConnectTimeout() {
        showLoading(true);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLoadingShowing() && !isFinishing() && connector instanceof HostSession) {
                    Logger.log("DeviceActivity", "connect timeout");
                    Toast.makeText(DeviceActivity.this, R.string.text_connection_fail, Toast.LENGTH_SHORT).show();
                    // Falls back to the demo device, which sets state 2 and CONNECTED;
                    // onConnectFailed runs after it, so the end state is 0 and DISCONNECTED with
                    // the demo device set up.
                    connectDemoDevice();
                    onConnectFailed();
                }
            }
        }, 30000);
    }

    private Menu optionsMenu;

    /**
     * Does nothing until onPrepareOptionsMenu has stored the menu. The connected icon appears only
     * when the state is CONNECTED and the current device is not the demo device.
     */
    protected void updateMenuIcon(ConnectionState state) {
        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_arrow);
            if (menuItem != null) {
                if (state == ConnectionState.CONNECTED && !(MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo)) {
                    menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.device_connected));
                } else {
                    menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.device_not_connected));
                }
            }
        }

    }

    protected SetupWizardController deviceHelper;
    protected DeviceHandler connector;

    /**
     * The intent extra, if present, overrides the default DISCONNECTED state. The config listener
     * built here is registered only in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent inIntent = getIntent();
        if (inIntent.hasExtra(CONNECTION_STATE_KEY)) {
            connectionState = (ConnectionState) inIntent.getSerializableExtra(CONNECTION_STATE_KEY);
        }
        deviceHelper = new SetupWizardController(this);
        hostManager.bind(this);
        stateListener = () -> onConfigChanged();
    }

    /**
     * The host asks to stream: hostname, ip and preview image are packed into a bundle for the
     * request UI, and a ConfirmationListener is installed on MediaPlayerManager. Each answer sends
     * "fullscreen", "deny" or "allow" through the responder, calls showHostRequestWindow and
     * clears the listener; fullscreen also pauses the player.
     */
    @Override
    public void onAskRequestStream(final String hostname, final String ip, byte[] showImage, final HostControlGateway.StreamRequestResponder responder) {
        Bundle bundle = new Bundle();
        bundle.putString("com.teltetix.iezvu.widget.HostRequestDialog.hostname", hostname);
        bundle.putString("com.teltetix.iezvu.widget.HostRequestDialog.ip", ip);
        bundle.putByteArray("com.teltetix.iezvu.widget.HostRequestDialog.showimage", showImage);

        MediaPlayerManager.getInstance().setHelper(new ConfirmationListener() {
            @Override
            public void onFullScreen() {
                responder.sendAnswerRequestStream("fullscreen");
                MediaPlayerManager.getInstance().showHostRequestWindow(DeviceActivity.this);
                MediaPlayerManager.getInstance().setHelper(null);
                MediaPlayerManager.getInstance().pausePlayer();
            }

            @Override
            public void onDeny() {
                responder.sendAnswerRequestStream("deny");
                MediaPlayerManager.getInstance().showHostRequestWindow(DeviceActivity.this);
                MediaPlayerManager.getInstance().setHelper(null);
            }

            @Override
            public void onAllow() {
                responder.sendAnswerRequestStream("allow");
                MediaPlayerManager.getInstance().showHostRequestWindow(DeviceActivity.this);
                MediaPlayerManager.getInstance().setHelper(null);
            }
        });

        MediaPlayerManager.getInstance().showHostRequest(this, bundle);
    }

    /**
     * Stops device events and config updates while the screen is hidden; onResume adds them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaPlayerManager.getInstance().getPlayer().removeDeviceListener(this);
        hostManager.removeListener(stateListener);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        updateMenuIcon(connectionState);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 901 is forwarded to the list dialog, which must be attached at that moment,
        // because the lookup result is used without a null check.
        if (requestCode == 901) {
            getDeviceListFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Adds the listeners back and redraws the name, SSID and icon from the current device, which
     * may have changed while the screen was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MediaPlayerManager.getInstance().getPlayer().addDeviceListener(this);
        refreshStatus(MediaPlayerManager.getInstance().getDeviceInfo());
        hostManager.addListener(stateListener);
        updateMenuIcon(connectionState);
    }


    /**
     * These DeviceHandler callbacks do nothing here; subclasses override the ones they need, for
     * example EzCastActivity finishes on onDisconnect2.
     */
    @Override
    public void onDone() {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onError2(String error) {

    }

    @Override
    public void onServiceUpdated() {

    }

    @Override
    public void onDisconnect2(int code, String reason) {

    }

    public int getConnectState() {
        return connectState;
    }

    public SetupWizardController getDeviceHelper() {
        return deviceHelper;
    }

    public DeviceListDialog getDeviceListFragment() {
        return (DeviceListDialog) getSupportFragmentManager().
                findFragmentByTag(getFragmentTag());
    }

    protected boolean isHostMode() {
        // True only when the stored name equals "host"; onDeviceConnected sets it to "".
        return AppSettings.getName().equals("host");
    }

    /**
     * The order matters: the player session is reset before the new session opens, the name is
     * saved, and a session left over from a Wi-Fi settings detour is dropped. Only then is the new
     * connection set up, the list closed, state 2 set and the device either sent for host control
     * or applied.
     */
    protected void onDeviceConnected(DeviceInfo info) {
        prepareDevice(info);
        connectionState = ConnectionState.CONNECTED;
        if (!isFinishing()) {
            ConnectionState connectionState = ConnectionState.CONNECTED;

            DeviceActivity.this.connectionState = connectionState;
            // The device's "name" parameter takes priority; getName is used only when that
            // parameter is null.
            String s = info.getParameter("name") != null ? info.getParameter("name") : info.getName();
            saveDeviceName(s);
        }
        showAssumeFailedHint();
        // autoConnect is off only after onDeviceSelected sent the user to Wi-Fi settings. The old
        // session is released and disconnected, and auto connect is turned back on.
        if (!MediaPlayerManager.getInstance().getPlayer().isAutoConnect()) {
            MediaPlayerManager.getInstance().getPlayer().releaseEzcastApi();
            disconnectDevice();
            MediaPlayerManager.getInstance().getPlayer().setAutoConnect(true);
        }

        AppSettings.setName("");
        // Set to true just before the check below, so the host control path depends only on the
        // connector and the screen type; an "allow" answer later sets it back to false.
        AppSettings.setEnabled(true);
        setupConnection(info);
        // The demo device leaves the list open, so the user can still pick a real device.
        if (!(info instanceof DemoDeviceInfo) && getDeviceListFragment() != null)
            getDeviceListFragment().dismiss();

        setConnectState(2);

        updateMenuIcon(connectionState);
        // With host control the device is applied only after the host answers "allow" in
        // onRequestStreamAnswer; without it the device is applied at once.
        if (connector != null && connector.shouldShowRemote() && !(DeviceActivity.this instanceof IEzVuActivity3) && AppSettings.isEnabled()) {
            requestHostControl();
        } else {
            MediaPlayerManager.getInstance().applyDevice(info);
        }

    }

    /**
     * Marks the connection lost. When the screen is alive and app storage is available, it saves a
     * debug entry and shows it as a connectivity notification; state 0 is set in every case.
     */
    protected void onConnectFailed() {
        connectionState = ConnectionState.DISCONNECTED;
        if (!isFinishing()) {
            if (AppStorage.isAvailable(Application.getAppContext())) {
                String tag = "[" + "Fail" + "]" + "Connect Info";
                DebugInfo info = new DebugInfo(tag, "Connect to device failed.");
                DebugHistory.saveAndShow(Application.getAppContext(), info, NotificationHelper.NotificationId.NOTIFICATION_EZCAST_CONNECTIVITY);
            }
        }
        setConnectState(0);
    }

    /**
     * Starts as the default demo device; setupConnection replaces it, and an "allow" answer
     * applies this value.
     */
    protected DeviceInfo deviceInfo = DemoDeviceInfo.createDefault();

    /**
     * With no connector this does nothing. Clearing it makes requestHostControl and the connect
     * timeout see no session.
     */
    protected void disconnectDevice() {
        if (connector != null) {
            MediaPlayerManager.getInstance().disconnectSession();
            connector = null;
        }
    }

    /**
     * Only a HostSession shows the waiting dialog; other handler types get nothing here.
     */
    protected void requestHostControl() {
        if (connector instanceof HostSession)
            ((HostSession) connector).showWaitingDialog(this);
    }

    /**
     * Matches are exact and case-sensitive. "allow" turns host control off and applies the stored
     * device. "deny" turns it back on, releases the display session and shows a toast. "wait" and
     * unknown answers change nothing.
     */
    @Override
    public void onRequestStreamAnswer(String answer) {
        if (answer.compareTo("allow") == 0) {
            AppSettings.setEnabled(false);
            MediaPlayerManager.getInstance().applyDevice(deviceInfo);
        } else if (answer.compareTo("deny") == 0) {
            AppSettings.setEnabled(true);
            MediaPlayerManager.getInstance().getPlayer().releaseDisplaySession();
            Toast.makeText(this, getString(R.string.host_control_message_deny), Toast.LENGTH_LONG).show();
        } else if (answer.compareTo("wait") == 0) {

        }
    }

    protected void showAssumeFailedHint() {
        BuildVariant.showMessage(this, "", "devicelist.assume_failed_string", "");
    }

    protected void prepareDevice(DeviceInfo deviceInfo) {
        DeviceInfo oldDeviceInfo = getCurrentDevice();
        // Resets the player session before any new connection is set up.
        MediaPlayerManager.getInstance().getPlayer().resetSession();
    }

    /**
     * True only for a real, non-demo current device with the same name and the same network-ness.
     * The current device counts as network when BuildVariant says so; the item counts as network
     * when it is a ScanResultDeviceItem or its device is a network device. Example: current
     * network device named "Room1" and a scan result named "Room1" give true, so selecting it does
     * not reconnect.
     */
    protected boolean isSameDevice(DeviceItem deviceItem) {
        DeviceInfo deviceInfo = getCurrentDevice();
        return (deviceInfo != null
                && deviceInfo.getName().equals(deviceItem.getDeviceName())
                && !(deviceInfo instanceof DemoDeviceInfo) ? (BuildVariant.isNetworkDevice(deviceInfo) == ((deviceItem instanceof ScanResultDeviceItem) || BuildVariant.isNetworkDevice((DeviceInfo) deviceItem.getDevice()))) : false);
    }

    protected DeviceInfo getCurrentDevice() {
        return MediaPlayerManager.getInstance().getDeviceInfo();
    }


    /**
     * Runs the full connect path with a fresh default demo device.
     */
    protected void connectDemoDevice() {
        onDeviceConnected(DemoDeviceInfo.createDefault());
    }

    /**
     * Closes the list first; picking the device already connected does nothing more. Otherwise the
     * old device, unless it is the demo, is reported gone before the new connect starts. On
     * success the device is connected, then reported over the JS bridge.
     */
    @Override
    public void onDeviceSelected(DeviceItem item) {
        this.dismissDeviceList();
        if (!isSameDevice(item)) {
            DeviceInfo oldDevice = getCurrentDevice();
            if (!(oldDevice instanceof DemoDeviceInfo)) {
                notifyDisconnected(oldDevice);
            }
            item.connect(DeviceActivity.this, new DeviceItem.DeviceListener() {
                @Override
                public void onDeviceReady(DeviceInfo deviceInfo) {
                    onDeviceConnected(deviceInfo);
                    notifyConnected(deviceInfo);
                }

                @Override
                public void onError(ScanResultDeviceItem.ConnectError error) {
                    switch (error) {
                        // Auto connect is turned off and Wi-Fi settings open with request code
                        // 430; the next onDeviceConnected then drops the old session and turns
                        // auto connect back on.
                        case WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER:
                            MediaPlayerManager.getInstance().getPlayer().setAutoConnect(false);
                            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 430);
                            break;
                        case WIFI_PASSWORD_ERROR:
                        case DIALOG_CANCELLED:
                        case SEARCH_TIME_OUT:
                            // The failure is recorded and the list reopens without scanning; error
                            // values not listed in this switch do nothing.
                            onConnectFailed();
                            showDeviceList(false);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onClose() {
        dismissDeviceList();
    }

    /**
     * The dismiss runs on the UI thread and allows state loss; the toolbar is rebuilt even when no
     * list was open.
     */
    public void dismissDeviceList() {
        final DeviceListDialog fragment = getDeviceListFragment();
        if (fragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.dismissAllowingStateLoss();
                }
            });
        }

        initToolbar();

    }

    protected void hideLoading() {
        showLoading(false);
    }

    /** The receiver's config changed: the open device list shows it. */
    public void onConfigChanged() {
        // With no list attached there is nothing to refresh.
        if (getDeviceListFragment() != null)
            getDeviceListFragment().refreshList();
    }

    /** Shows the name, SSID and menu icon of the current device (a screen started for it). */
    protected void initDeviceState() {
        refreshStatus(getCurrentDevice());
        updateMenuIcon(connectionState);
    }

    /** Connects to an item as if it were picked from the device list. */
    public void connectItem(DeviceItem deviceItem) {
        onDeviceSelected(deviceItem);
    }

    public void closeDeviceList() {
        dismissDeviceList();
    }

    /** Forgets the connection before another device is connected. */
    protected void resetDeviceState() {
        connectionState = ConnectionState.DISCONNECTED;
        setConnectState(0);
        updateMenuIcon(connectionState);
        // Hook called last, after the state and icon are already cleared.
        onDisplayReset();
    }

    protected void onDisplayReset() {
    }

    protected void dismissConnectingDialog() {
        hideLoading();
    }

    protected void updateConnectionMenu(ConnectionState state) {
        updateMenuIcon(state);
    }

    /** Reads the receiver's config and shows the device's name and SSID. */
    protected void loadDeviceConfig(DeviceInfo deviceInfo) {
        // Binds the config again on each call; a null device skips the view refresh.
        hostManager.bind(this);
        if (deviceInfo != null)
            refreshStatus(deviceInfo);
    }
}
