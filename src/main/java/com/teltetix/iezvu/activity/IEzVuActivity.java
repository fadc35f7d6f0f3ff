/*
 * Runs the main screen of a casting client. It connects to a receiver device and turns the
 * device's service map into a drawer grid and a main list. Taps on those entries go through
 * switchService into mirroring, settings, DLNA, Wi-Fi AP, firmware update or a per-service screen.
 * Callbacks from the session, the remote device and a bound screen-capture service update the
 * shared fields currentFunction, currentService and currentServiceBit, which startCasting,
 * onBackPressed and onRequestStreamAnswer read later. onCreate defers initViews through a posted
 * message, and refreshServices rebuilds the lists whenever a connection's services are ready
 * (onDone). Mirroring, host permission and casting all go through the MediaPlayerManager
 * singleton, which this activity listens to between onResume and onPause.
 */
package com.teltetix.iezvu.activity;

import app.analytics.Analytics;
import app.auth.AppConfig;
import app.auth.AppStorage;
import app.auth.DevSettingsHelper;
import app.auth.PermissionHelper;
import app.auth.UsbDebugHelper;
import app.common.AccountStore;
import app.common.AppSettings;
import app.common.DebugHistory;
import app.common.DragSwipeCallback;
import app.common.EzCastUrls;
import app.common.ItemTouchListener;
import app.common.ItemTouchViewHolder;
import app.common.LastDevicePrefs;
import app.common.PermissionUtils;
import app.common.ThemeManager2;
import app.control.ActivityResultListener;
import app.control.MediaPlayerManager;
import app.control.HttpTask;
import app.dialog.GuideDialogFragment;
import app.guide.SetupWizardController;
import app.host.AppLauncher;
import app.host.EzCastPlugin;
import app.host.ServiceFactory;
import app.host.StatusObservable;
import app.service.AdvancedService;
import app.service.CameraService;
import app.service.EzMirrorService;
import app.service.SettingService;
import app.service.WifiApService;
import app.service2.ProjectorNameFilter;
import app.service2.ServiceBitmask;
import app.session.DemoHandler;
import app.session.HostSession;
import app.session.OfflineSession;
import app.update.OtaInfo;
import app.update.SystemInfo;
import app.update.UpgradeInfo;
import app.util2.CastSettingsLauncher;
import app.util2.ColorUtils;
import app.util2.ImageLoaderHolder;
import app.util2.StreamingStandby;
import badge.BadgeHelper;
import app.ui.ConfirmationListener;
import com.teltetix.iezvu.debug.DebugInfo;
import app.widget.DividerDecoration;
import decoration.GridDecoration;
import devicelist.DeviceListDialog;
import com.teltetix.iezvu.config.FeatureFlags;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import stream.StreamServer;
import app.util.Logger;
import app.util.UsbTethering;
import user.info.UserInfo;
import wifiguide.GuideFragment;
import wifiguide.GuideHost;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.activity.PasscodeDialogFragment;
import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.ezdisplay.helper.NotificationNewsHelper;
import com.teltetix.ezdisplay.helper.WifiHelper;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.ezdisplay.service.TetheringAlertWindow;
import com.teltetix.ezdisplay.theme.ThemeManager;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.CloudStorageListDialogFragment;
import com.teltetix.iezvu.DLNASupportListDialogFragment;
import com.teltetix.iezvu.ExitDeviceDialog;
import com.teltetix.iezvu.MiracastFragment;
import com.teltetix.iezvu.RemoteDevice;
import com.teltetix.iezvu.SettingsFragment;
import com.teltetix.iezvu.activity.IdlingResource.AccountEditActivity;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.demo.DemoEZCastActivity;
import com.teltetix.iezvu.demo.DemoInfo;
import com.teltetix.iezvu.devicelist.ConnectGuideActivity;
import com.teltetix.iezvu.devicelist.item.DeviceItem;
import com.teltetix.iezvu.devicelist.item.EzCastDeviceItem;
import com.teltetix.iezvu.devicelist.item.GenericDeviceItem;
import com.teltetix.iezvu.helper.DeviceHelper;
import com.teltetix.iezvu.helper.DeviceInfoLookup;
import com.teltetix.iezvu.helper.HostControlGateway;
import com.teltetix.iezvu.helper.IpConnectDeviceHelper;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;
import com.teltetix.iezvu.popupinfo.PopUp;
import com.teltetix.iezvu.wifiap.WifiApDialogFragment;
import com.teltetix.theme.ThemeItem;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * The listener interfaces let sessions, dialogs and the setup wizard call straight back into this
 * activity. Most connection callbacks first check deviceHelper.isStarted(), so their events are
 * ignored or redirected while the setup wizard runs.
 */
public class IEzVuActivity extends DeviceActivity implements RemoteDevice.RemoteDeviceListener, StatusObservable, SettingsFragment.WifiApListener, PasscodeDialogFragment.OnPasscodeListener, DisplayApi.DisplayListener, GuideHost.GuideListener, DeviceListDialog.MiracodeListener, DeviceListDialog.QrGuideListener, SetupWizardController.SetupListener, DLNASupportListDialogFragment.HelpListener {

    /**
     * Bitmask of the service last picked through switchService or toggleScreenCasting. It is zero
     * until then, which lets onRequestStreamAnswer tell a connect-time host-control answer from
     * one for a chosen service. startCasting compares it with the screencast bit.
     */
    private int currentServiceBit;

    /**
     * Plugin made by ServiceFactory for the active service. onDeviceDisconnected, onDisconnect2,
     * remoteRequestToDisconnect and onBackPressed branch on its runtime type, and launchAppNow
     * casts it to AppLauncher.
     */
    private EzCastPlugin currentService;
    /**
     * Device function the screen is showing. The switch methods return early when it already holds
     * their value, and onBackPressed chooses its behaviour from it.
     */
    private RemoteDevice.DeviceFunction currentFunction = RemoteDevice.DeviceFunction.EZ_CAST;

    private DrawerLayout drawerLayout;
    private RelativeLayout mainContainer;
    private RelativeLayout navigationDrawer;
    private RecyclerView serviceRecycler;
    private View progressView;
    private AnimationDrawable progressAnimation;
    private TextView versionText;
    /**
     * Kept across rebuilds so setupServiceList can remove the old decoration before adding it
     * again; RecyclerView would otherwise stack a second divider decoration.
     */
    private DividerDecoration mainDecoration;
    private GridDecoration sideBarDecoration;
    private TextView testModeText;
    private RecyclerView sidebarRecycler;
    private ImageView accountIcon, editAccountIcon;
    private TextView accountNameText;

    private MainServiceAdapter mainServiceAdapter;

    private MediaServiceAdapter mediaServiceAdapter;
    protected NotificationNewsHelper notificationNewsHelper;
    private ImageView loggedOutIcon;

    static final String TAG = "IEzVuActivity";
    /**
     * Tethering broadcast action, which UsbTetherReceiver handles together with power-disconnect
     * broadcasts.
     */
    private static String TETHER_STATE_ACTION = "android.net.conn.TETHER_STATE_CHANGED";
    /**
     * True while bindService holds the screen-cast connection. disconnectCurrentDevice and
     * onDestroy unbind only when it is set and then clear it, so the two unbind calls never both
     * run for one binding.
     */
    private boolean serviceBound;
    /**
     * Set from the binder in onServiceConnected. It stays null until the bind completes, and on
     * systems below Lollipop it is never set.
     */
    private ScreenCastService screenCastService = null;

    /**
     * Request code for the runtime permissions an app-launching service needs;
     * onRequestPermissionsResult reacts only to this code.
     */
    private int PERMISSION_REQUEST_CODE = 5217;
    /**
     * Tag of the passcode dialog, so onResume can find a dialog recreated by the system and
     * reattach this activity as its callback.
     */
    private String passcodeTag = "com.ezcast.passcode_dialog_fragment.tag";
    /**
     * Reused while it is on screen, so repeated connects don't stack remember-device prompts.
     */
    private AlertDialog remindDialog = null;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs once per registration; Android
     * throws when a receiver that isn't registered is unregistered.
     */
    private boolean receiverRegistered = false;
    private UsbTetherReceiver usbTetherReceiver;
    /**
     * Services for the main list (setupServiceList). refreshServices fills it with the
     * non-featured services plus one SERVICE_MEDIA group entry, then reorders it and may insert an
     * ad entry. sideBarServices, which differs only in the capital B, feeds the drawer instead.
     */
    private ArrayList<ServiceBitmask.ServiceType> sidebarServices = new ArrayList<ServiceBitmask.ServiceType>();
    /**
     * Members of the media group, listed in the dialog that the SERVICE_MEDIA entry opens.
     */
    private ArrayList<ServiceBitmask.ServiceType> mediaServices = new ArrayList<ServiceBitmask.ServiceType>();
    private AsyncTask<String, Void, Integer> accessCheckTask;
    /**
     * Last AccessCheckTask result, 0 to 3. It starts at 0, so the toolbar's action_ezscreen item
     * shows the network hint until a check returns 1 or 2.
     */
    private Integer networkStatus = 0;
    /**
     * Share intent read from the launch intent in handleIntentMode. startCasting consumes it when
     * it opens a service screen, and onDeviceConnected drops it in one locale-and-mode case.
     */
    private Intent webSharedIntent = null;

    /**
     * Signed-in account, or null when signed out. It chooses between sign-in and edit on the
     * account icon and drives the visibility of the sign-out entry.
     */
    private UserInfo userInfo = null;

    /**
     * Callbacks from the screen-cast config dialog. They are built once in initViews and handed to
     * every new ScreenCastConfigFragment.
     */
    private ScreenCastConfigFragment.ScreenCastConfigCallback configListener;

    private AlertDialog mediaServiceDialog;

    /**
     * Featured services shown in the drawer grid. SideBarAdapter holds this same list object, so
     * its addItem and removeItem change this field directly.
     */
    private ArrayList<ServiceBitmask.ServiceType> sideBarServices = new ArrayList<ServiceBitmask.ServiceType>();

    private SideBarAdapter sideBarAdapter;
    /**
     * Whether screen capture was running when switchToMiracast stopped it; the MIRACAST back-press
     * path restarts mirroring when it is set.
     */
    private boolean mirrorWasRunning = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Listeners that get every onActivityResult call before this activity's own result handling
     * runs.
     */
    private List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    private AdView adView;
    private WifiHelper wifiHelper;
    /**
     * Local server for a downloaded firmware image. Each successful download stops the old server
     * and replaces it.
     */
    private StreamServer streamServer;
    /**
     * System-info JSON taken from the gateway's OTA config. While it is null, any OTA check only
     * shows the no-info dialog.
     */
    private String fwOtaInfo;
    boolean reconnectPending;
    /**
     * Set when an automatic OTA check fails. retryFwOtaIfPending clears it and retries once, from
     * onResume or from the Wi-Fi watch timeout.
     */
    private boolean pendingFwOtaRetry;
    /**
     * Created once and reused, so every onDone registers the same listener object with
     * hostManager.
     */
    private AppConfig.ThemeChangeListener themeChangeListener;
    /**
     * Firmware download dialog; FirmwareDownloadTask shows it, feeds it progress and dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Receives the bound ScreenCastService. It installs a listener that shows an alert when a
     * request is denied and keeps the screencast icon in step with the mirroring state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ScreenCastService.LocalBinder localBinder = (ScreenCastService.LocalBinder) binder;
            screenCastService = localBinder.getService();
            screenCastService.setListener(new ScreenCastService.Listener() {
                @Override
                public void onRequestDenied() {
                    new AlertDialog.Builder(IEzVuActivity.this)
                            .setTitle(R.string.title_request_denied)
                            .setMessage(R.string.message_request_denied)
                            .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }

                @Override
                public void onMirrorStateChanged(boolean isMirroring) {
                    updateScreenCastIcon(isMirroring);
                }

                @Override
                public void onStopped() {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Reuses the shared SDK instance when one exists and initializes it only if it isn't
     * initialized yet, so repeated calls skip both steps.
     */
    private void initSdk() {
        EzCastSdk ezcastSdk = EzCastSdk.getSharedSdk();
        if(ezcastSdk==null) {
            ezcastSdk = new EzCastSdk(getApplicationContext(), getResources().getString(R.string.amsdk_key), getResources().getString(R.string.amsdk_secret));
        }
        if(!ezcastSdk.isInitialized()) {
            ezcastSdk.init(null, new ProjectorNameFilter());
        }
    }

    /**
     * Offers to remember the connected device. It does nothing while the activity is finishing or
     * when a preferred device name is already saved.
     */
    private void showRememberDeviceDialog(final DeviceInfo deviceInfo) {
        if(isFinishing()) {
            return;
        }
        String lastDeviceName = EzCastPreferenceActivity.getPreferDeviceName(this);
        if(!lastDeviceName.isEmpty()) {
            return;
        }
        // A new dialog is built only when none is showing. Its YES handler captures this call's
        // deviceInfo, so a dialog already on screen still saves the device it was built for.
        if(remindDialog==null || !remindDialog.isShowing()) {
            remindDialog = new AlertDialog.Builder(this).create();
            remindDialog.setCancelable(true);
            remindDialog.setCanceledOnTouchOutside(true);
            remindDialog.setTitle(R.string.description_remember_device);
            // YES saves the item's device name as id, its display name, and the SSID of the
            // current Wi-Fi connection as WifiManager reports it.
            remindDialog.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EzCastDeviceItem item = new EzCastDeviceItem(deviceInfo);
                    String deviceName = item.getDisplayName();
                    String deviceId = item.getDeviceName();
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();
                   EzCastPreferenceActivity.savePreferDevice(deviceId, deviceName, ssid, IEzVuActivity.this);
                }
            });
            remindDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }
        if(!remindDialog.isShowing()) {
            remindDialog.show();
        }
    }

    /**
     * Runs once, after onCreate returns, through the posted message, so every view field below is
     * null before it. Besides finding views, it starts and binds the screen-cast service, sets up
     * the debug-mode tap gesture and the config callbacks, then runs handleIntentMode and the
     * first-launch guide.
     */
    private void initViews(Bundle savedInstanceState) {
        progressView = findViewById(R.id.iezvu_main_progress_view);
        progressAnimation = (AnimationDrawable) findViewById(R.id.iezvu_main_progressImage).getBackground();

        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer = (RelativeLayout) findViewById(R.id.navigation_drawer);
        sidebarRecycler = (RecyclerView) findViewById(R.id.sidebar_item);
        serviceRecycler = (RecyclerView) findViewById(R.id.main_service_items);
        // Built here but shown only by FirmwareDownloadTask. It stays indeterminate until the
        // first progress update.
        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setMessage("Downloading.....");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        if (FeatureFlags.isRoleSupported())
            findViewById(R.id.iezvu_main_role_text).setVisibility(View.VISIBLE);

        // Screen capture needs Lollipop or later. On older systems screenCastService stays null
        // and serviceBound stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent serviceIntent = new Intent(this, ScreenCastService.class);
            // Started as well as bound, so the service doesn't depend on the binding alone.
            // BIND_ABOVE_CLIENT ranks the service above this activity in importance.
            startService(serviceIntent);
            serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_ABOVE_CLIENT);
        }
        accountIcon = (ImageView) findViewById(R.id.account_icon);
        accountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With accounts turned off, the icon ignores taps.
                if (!FeatureFlags.isAccountEnabled()) {
                    return;
                }

                if (userInfo == null) {
                    signIn();
                }
                else {
                    editAccount();
                }
            }
        });
        editAccountIcon = (ImageView) findViewById(R.id.ic_edit_account);
        editAccountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        loggedOutIcon = (ImageView) findViewById(R.id.sidelogo_icon);
        updateAccountIconVisibility();
        accountNameText = (TextView) findViewById(R.id.account_name);
        testModeText = (TextView) findViewById(R.id.test_mode);
        versionText = (TextView) findViewById(R.id.ver_text);
        // Each tap flips the label between the version name and a unique id. Five taps with no gap
        // longer than 700 ms toggle debug mode.
        versionText.setOnClickListener(new View.OnClickListener() {

            // Counts the taps in the current burst; resetRunnable sets it back to zero 700 ms
            // after the last tap.
            private int clickCount;
            private Handler handler = new Handler(Looper.getMainLooper());
            private final Runnable resetRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.log(TAG, "fast click timeout");
                    clickCount = 0;
                }
            };

            @Override
            public void onClick(View v) {
                toggleVersionText();
                // The reset is rescheduled on every tap, so a burst lasts as long as taps keep
                // coming within 700 ms of each other.
                handler.removeCallbacks(resetRunnable);
                handler.postDelayed(resetRunnable, 700);
                // Only the fifth tap toggles. A sixth quick tap makes the count 6, so the mode
                // flips again only after a pause resets the count. Example: taps at 0, 300, 600,
                // 900 and 1200 ms reach 5 on the last tap.
                if (++clickCount == 5) {
                    SharedPreferences preferences = getSharedPreferences("EZCastSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    // Negates the stored flag, so the value written below is the new state. This
                    // flag picks the server in getServerUrl and shows or hides the test-mode
                    // label.
                    Boolean debugMode = !(preferences.getBoolean("ezcast_debug_mode", false));
                    //turn on and off debug mode
                    if (debugMode)
                        Toast.makeText(IEzVuActivity.this, "Debug mode is enabled.", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(IEzVuActivity.this, "Debug mode is disabled.", Toast.LENGTH_LONG).show();

                    edit.putBoolean("ezcast_debug_mode", debugMode);
                    // commit writes synchronously, so updateTestModeVisibility reads the new value
                    // straight away.
                    edit.commit();
                    updateTestModeVisibility();
                }
            }
        });
        configListener = new ScreenCastConfigFragment.ScreenCastConfigCallback() {
            @Override
            public void onMirrorToggled(boolean enabled) {
                // Turning the switch on goes through tryStartCasting, which may first ask the
                // receiver for host control or ask the user for a passcode.
                if (enabled) {
                    tryStartCasting();
                } else {
                    stopMirror();
                }
            }

            @Override
            public void onAudioToggled(boolean enabled) {
                MediaPlayerManager.getInstance().getSession().setAudioEnabled(enabled);
            }

            // With no connector nothing happens. Otherwise it switches to SERVICE_EZMIRACAST if
            // offered, then SERVICE_EZMIRROR, and otherwise calls startEzMiracast when
            // SERVICE_EZCHROMECAST is present.
            @Override
            public void onStopConfirmed() {
                if (connector == null) return;
                HashMap<ServiceBitmask.ServiceType, String> serviceHashMap = connector.getServices(getCurrentDevice());

                if (serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_EZMIRACAST)) {
                    switchService(ServiceBitmask.ServiceType.SERVICE_EZMIRACAST);
                } else if (serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_EZMIRROR)) {
                    switchService(ServiceBitmask.ServiceType.SERVICE_EZMIRROR);
                } else if (serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_EZMIRACAST) || serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_EZCHROMECAST)) {
                    startEzMiracast();
                }
            }


            @Override
            public void onMicToggled(boolean enabled) {
                // Mic recording is toggled by sending an action intent to the service rather than
                // calling the bound instance.
                Intent serviceIntent = new Intent(IEzVuActivity.this, ScreenCastService.class);
                if (enabled) {
                    serviceIntent.setAction("com.teltetix.ezdisplay.service.enablemicrecording");
                }
                else {
                    serviceIntent.setAction("com.teltetix.ezdisplay.service.disablemicrecording");
                }
                startService(serviceIntent);
            }
        };
        versionText.setText(getAppTitle());
        initToolbar();
        updateAccountUi();
        // handleIntentMode may start a connection, so it runs only after the toolbar and account
        // views exist.
        handleIntentMode();

        // Mode 1 skips the first-launch guide. needConnectGuide stays true until
        // saveConnectGuideDone runs, so the in-app guide runs once. Otherwise ConnectGuideActivity
        // opens only on the very first launch, because saveLaunched sets the flag before it
        // starts.
        if (getModeSelection() != 1) {
            if (needConnectGuide()) {
                saveConnectGuideDone();
                saveLaunched();
                onGuideRequested(false);
            }
            else if (!isLaunched()) {
                saveLaunched();
                Intent i = new Intent(this, ConnectGuideActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }




    /**
     * Posts to the UI thread so background callbacks can call it. When the view is already
     * visible, the animation isn't restarted.
     */
    final void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressView.getVisibility() != View.VISIBLE) {
                    progressView.setVisibility(View.VISIBLE);
                    progressAnimation.start();
                }
            }
        });
    }

    /**
     * The null checks cover calls made before initViews has assigned these views.
     */
    final void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
                if (progressAnimation != null) {
                    progressAnimation.stop();
                }
            }
        });
    }

    /**
     * Opens the service screen for the air-setup bit with request code 12331, the same code
     * onActivityResult treats as a return from a service screen.
     */
    private void launchAirSetup() {
        Intent intent = new Intent(this, EzCastActivity.class);
        intent.putExtra("ezcast.servicebit.ezcastactivity.bundle", ServiceBitmask.ServiceType.SERVICE_AIR_SETUP.getBitmask());
        intent.putExtra(CONNECTION_STATE_KEY, connectionState);
        startActivityForResult(intent, 12331);
    }

    /**
     * Shows the spinner, then after ms milliseconds runs the callback (unless the activity is
     * finishing) and hides the spinner. The callback always runs on the main thread because the
     * handler uses the main looper.
     */
    private void runWithProgress(final int ms, final CompletionCallback function) {
        showProgress();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && function != null) function.onDone();

                hideProgress();
            }
        }, ms);
    }

    /**
     * currentFunction is set to DLNA before the 3 s delay, so a second call during the delay
     * returns at once. The list opens when the delay ends, and destroying its fragment sets the
     * function back to EZ_CAST.
     */
    private void showDlnaList() {
        if (currentFunction == RemoteDevice.DeviceFunction.DLNA) {
            return;
        }
        // It also refuses while the cloud storage list dialog is open.
        if (getFragmentManager().findFragmentByTag(CloudStorageListDialogFragment.class.toString()) != null) {
            return;
        }
        currentFunction = RemoteDevice.DeviceFunction.DLNA;
        final DLNASupportListDialogFragment dialogFragment = new DLNASupportListDialogFragment();
        Bundle arg = new Bundle();
        // The dialog gets the current device's type parameter and its base URL.
        arg.putString("SupportListDialogFragment.devicetype", getCurrentDevice().getParameter("type"));
        arg.putString("server", EzCastUrls.getDeviceBaseUrl(getCurrentDevice()));
        dialogFragment.setArguments(arg);
        dialogFragment.setDestroyListener(new DLNASupportListDialogFragment.DestroyListener() {
            @Override
            public void onDestroyed() {
                // Pauses and then resumes the remote control around the return to EZ_CAST; each
                // call is skipped when the session has no remote control.
                if (MediaPlayerManager.getInstance().getSession().getRemoteControl() != null) {
                    MediaPlayerManager.getInstance().getSession().getRemoteControl().pause();
                }
                currentFunction = RemoteDevice.DeviceFunction.EZ_CAST;
                if (MediaPlayerManager.getInstance().getSession().getRemoteControl() != null) {
                    MediaPlayerManager.getInstance().getSession().getRemoteControl().resume();
                }
            }
        });
        final Handler handler = new Handler(Looper.getMainLooper());
        showProgress();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                hideProgress();
                dialogFragment.show(getFragmentManager(), DLNASupportListDialogFragment.TAG);

            }
        }, 3000);
    }

    /**
     * Shows the one-image pop-up only when AppStorage allows it, and marks it as shown before
     * displaying it.
     */
    private void showAdPopUp() {
        if (isFinishing()) {
            return;
        }
        if (AppStorage.shouldShowPopUp(this)) {

            AppStorage.markPopUpShown(this);
            int[] images = new int[1];
            images[0] = R.drawable.ic_ad_ipcam;
            final PopUp popUp = new PopUp(images);
            popUp.setSwipeMode(false);
            popUp.setListener(new PopUp.PopUpListener() {
                @Override
                public void onBackPressed(int position) {
                    popUp.dismiss();
                }

                @Override
                public void onFinish() {
                    popUp.dismiss();
                }
            });
            popUp.show(getFragmentManager(), null);
        }

    }

    /**
     * Leaves the current screen for the mirror service. It stops screen capture while remembering
     * whether it ran, resets the session, drops standby and removes the cast listener; the
     * MIRACAST back press adds the listener again.
     */
    private void switchToMiracast() {
        if (currentFunction == RemoteDevice.DeviceFunction.MIRACAST) {
            return;
        }
        if (screenCastService != null) {
            mirrorWasRunning = screenCastService.isMirroring();
            screenCastService.stopScreenCapture();
        }
        MediaPlayerManager.getInstance().getSession().resetSession();
        MediaPlayerManager.getInstance().dismissStandby();
        MediaPlayerManager.getInstance().getSession().removeEzcastListener(this);
        currentFunction = RemoteDevice.DeviceFunction.MIRACAST;
        DeviceInfo deviceInfo = getCurrentDevice();
        // The mirror service is created from its activity class through ServiceFactory and mounted
        // into android.R.id.content with an empty bundle.
        EzMirrorService miracastService = (EzMirrorService) ServiceFactory.create(ServiceBitmask.ServiceType.SERVICE_EZMIRROR.getActivityClass());
        currentService = miracastService;
        miracastService.connect(this, android.R.id.content, deviceInfo, new Bundle(), connector.getUrlParameter(deviceInfo));
    }

    /**
     * The config dialog opens only after the guide reports completion.
     */
    private void showScreenCastGuide() {
        GuideDialogFragment fragment = new GuideDialogFragment(new GuideDialogFragment.OnCompleteListener2() {
            @Override
            public void onComplete() {
                showScreencastConfigDialog();
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.add(fragment, "ScreenCastGuide");
        // commitAllowingStateLoss lets this run even after the state has been saved, at the cost
        // of the fragment not being restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Stops local streaming and screen capture and resets playback before opening the system cast
     * settings.
     */
    private void startEzMiracast() {
        MediaPlayerManager.getInstance().stopStreaming(this);
        stopScreenCastService();
        MediaPlayerManager.getInstance().getSession().resetPlayback();
        CastSettingsLauncher.openCastSettings(this);
    }

    /**
     * The guide comes before the config dialog only while GuideDialogFragment says it should still
     * be shown.
     */
    private void startScreenCastFlow() {
        if (GuideDialogFragment.shouldShowGuide(this)) {
            showScreenCastGuide();
        } else {
            showScreencastConfigDialog();
        }
    }

    /**
     * Does the same teardown as switchToMiracast, then mounts the settings service. The bundle
     * says whether the device offers SERVICE_WIFIAP. The auto-start key is added only when
     * showWifiApDialog is true, so a missing key means false.
     */
    private void switchToSettings(boolean showWifiApDialog) {
        if (currentFunction == RemoteDevice.DeviceFunction.SETTINGS) {
            return;
        }

        if (screenCastService != null) {
            screenCastService.stopScreenCapture();
        }
        MediaPlayerManager.getInstance().getSession().resetSession();
        MediaPlayerManager.getInstance().dismissStandby();
        MediaPlayerManager.getInstance().getSession().removeEzcastListener(this);
        currentFunction = RemoteDevice.DeviceFunction.SETTINGS;
        SettingService settingService = (SettingService) ServiceFactory.create(ServiceBitmask.ServiceType.SERVICE_SETTING.getActivityClass());
        Bundle arg = new Bundle();
        HashMap<ServiceBitmask.ServiceType, String> serviceMap = connector.getServices(getCurrentDevice());
        arg.putBoolean("settings.wifiap.bundlekey", serviceMap.containsKey(ServiceBitmask.ServiceType.SERVICE_WIFIAP));
        if (showWifiApDialog) {
            arg.putBoolean("settings.auto.start.wifiap.bundlekey", showWifiApDialog);
        }
        currentService = settingService;

        DeviceInfo deviceInfo = getCurrentDevice();
        settingService.connect(this, android.R.id.content, deviceInfo, arg, connector.getUrlParameter(deviceInfo));
    }

    /**
     * Works out the dialog's flags. Audio is offered only when the gateway reports Bluetooth A2DP
     * and Miracast isn't active. The mirror option appears when any of the three mirroring
     * services is offered.
     */
    private void showScreencastConfigDialog() {
        if (isFinishing()) return;
        DeviceInfo device = getCurrentDevice();
        boolean isAudioEnabled = HostControlGateway.getInstance()!=null?HostControlGateway.getInstance().isBluetoothA2dp():false;
        //disable audio for miracast
        if(MediaPlayerManager.getInstance().isMiracastActive()) {
            isAudioEnabled = false;
        }
        boolean isMirrorService = false;
        if (connector != null) {
            // Each getServices call reads the connector's map for the same device, so up to three
            // lookups happen here.
            isMirrorService = connector.getServices(device).containsKey(ServiceBitmask.ServiceType.SERVICE_EZMIRACAST)
                    || connector.getServices(device).containsKey(ServiceBitmask.ServiceType.SERVICE_EZMIRROR)
                    || connector.getServices(device).containsKey(ServiceBitmask.ServiceType.SERVICE_EZCHROMECAST)
            ;
        }
        ScreenCastConfigFragment configFragment = new ScreenCastConfigFragment(isAudioEnabled, isMirrorService, configListener, screenCastService);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(configFragment, "ScreencastConfigDlg");
        transaction.commitAllowingStateLoss();

    }

    /**
     * Makes the Wi-Fi AP service current, so onDeviceDisconnected skips its teardown while this
     * flow changes the phone's network. Starting disconnects the device and shows progress;
     * success waits 1 s before opening the device list.
     */
    private void showWifiApDialog() {
        final WifiApService service = (WifiApService) ServiceFactory.create(ServiceBitmask.ServiceType.SERVICE_WIFIAP.getActivityClass());
        currentService = service;
        service.setWifiApListener(new WifiApDialogFragment.ConnectCallback() {
            @Override
            public void onConnectStarted() {
                disconnectCurrentDevice();
                setConnectState(0);
                showProgress();
            }

            @Override
            public void onConnectSucceeded() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showDeviceList(false);
                    }
                }, 1000);
            }

            @Override
            public void onConnectFailed() {
            }
        });
        DeviceInfo deviceInfo = getCurrentDevice();
        // Passes a container id of 0 and a null bundle, unlike the mounted services.
        service.connect(this, 0, deviceInfo, null, connector.getUrlParameter(deviceInfo));
    }

    /**
     * Offers a jump to the help service; switchService uses it when air setup is chosen on the
     * demo device.
     */
    private void showSettingHintDialog() {
        new AlertDialog.Builder(this, R.style.DialogStyle)
                .setMessage(R.string.text_setting_hint_msg)
                .setPositiveButton(R.string.help_icon_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switchService(ServiceBitmask.ServiceType.SERVICE_HELP);
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                  .show();
    }

    // Whether the default locale's country is China.
    private boolean isChinaLocale(Context context) {
        boolean isChina = false;
        String country = Locale.getDefault().getCountry();
        if (country.equalsIgnoreCase("CN")) {
            isChina = true;
        }
        return isChina;
    }

    /**
     * Undoes the two listener registrations made in onResume.
     */
    @Override
    protected void onPause(){
        super.onPause();
        MediaPlayerManager.getInstance().getSession().removeDisplayListener(this);
        MediaPlayerManager.getInstance().getSession().removeEzcastListener(this);
    }


    /**
     * The toolbar menu is inflated only once, detected by its arrow item. The mirror item is
     * removed whenever the drawer list lacks SERVICE_SCREENCAST and inflated again when it has it,
     * with a one-time hint toast guarded by the firstmirror flag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.action_arrow) == null) {
            getMenuInflater().inflate(R.menu.menu_maintoolbar, menu);
        }

        if (!(sideBarServices.contains(ServiceBitmask.ServiceType.SERVICE_SCREENCAST))){
            menu.removeItem(R.id.action_mirror);
        }
        if (menu.findItem(R.id.action_mirror) == null && sideBarServices.contains(ServiceBitmask.ServiceType.SERVICE_SCREENCAST)) {
            if (!isFirstMirror()) {
                saveFirstMirror();
                Toast.makeText(this, "Click Mirror on/off to turn on/off your mirror mode", Toast.LENGTH_SHORT).show();
            }

            getMenuInflater().inflate(R.menu.menu_mirror, menu);
            // Shows the current capture state on the newly inflated mirror icon.
            updateMirrorMenuIcon(screenCastService.isMirroring());
        }

        if (FeatureFlags.isRoleSupported())
          menu.removeItem(R.id.action_wire);

        // Runs on every prepare so the connection items follow connectionState.
        updateConnectionMenu(connectionState);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is read. A denial returns without launching and without any
     * message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // an interrupted request delivers no results
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchAppNow();
            }
        }
    }

    /**
     * When both EZScreen flags hold, every resume rechecks server access and refreshes
     * networkStatus. The activity becomes MediaPlayerManager's activity and context and registers
     * its listeners again. A passcode dialog kept across recreation gets this activity back as
     * callback with a null bundle. Then the news count is fetched and a pending OTA retry runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (FeatureFlags.isEzScreenEnabled() && FeatureFlags.isEzScreenSupported()) {
            queryAppService();
        }

        MediaPlayerManager.getInstance().setActivity(this);
        MediaPlayerManager.getInstance().setContext(this);
        MediaPlayerManager.getInstance().getSession().addDisplayListener(this);
        MediaPlayerManager.getInstance().getSession().addEzcastListener(this);
        PasscodeDialogFragment passcodeDialogFragment = (PasscodeDialogFragment) getSupportFragmentManager().findFragmentByTag(passcodeTag);
        if (passcodeDialogFragment != null) {
            passcodeDialogFragment.setCallback(this, null);
        }

        fetchNotificationCount();
        retryFwOtaIfPending();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * While the setup wizard runs, a disconnect moves the wizard onto the demo device instead of
     * the normal handling. Otherwise the state becomes DISCONNECTED. With the mirror service
     * current nothing more happens, and only reason 1001 shows a toast, opens the device list and
     * falls back to the demo device.
     */
    @Override
    public void onDisconnect2(final int reason, String cause) {
        if (deviceHelper != null && deviceHelper.isStarted()) {
            Logger.log(TAG, "ignore disconnect event when still in setup wizard");
            // Callers may not be on the UI thread, so the UI work is posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceActivity.connectState = 1;
                    Toast.makeText(IEzVuActivity.this, getString(R.string.message_stopped_by_projector), Toast.LENGTH_SHORT).show();
                    connectDemoDevice();
                    deviceHelper.resetDevice();
                }
            });
            return;
        }
        if (AppStorage.isNotifyEnabled(Application.getInstance())) {
            // Saved as a debug notification only when notifications are enabled in AppStorage.
            DebugInfo info = new DebugInfo("[Error]" + "disconnectFromDongle", "reason " + reason + " msg:" + cause);
            DebugHistory.saveAndShow(Application.getInstance(), info, NotificationHelper.NotificationId.NOTIFICATION_EZCAST_CONNECTIVITY);
        }

        connectionState = DeviceActivity.ConnectionState.DISCONNECTED;

        if (currentService instanceof EzMirrorService) {
            return;
        }

        if (reason == 1001) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceActivity.connectState = 1;
                    Toast.makeText(IEzVuActivity.this, getString(R.string.message_stopped_by_projector), Toast.LENGTH_SHORT).show();
                    showDeviceList(false);
                    connectDemoDevice();
                }
            });
        }
    }

    /**
     * Closes the connecting dialog and the spinner before the base class handles the failure.
     */
    @Override
    protected void onConnectFailed() {
        dismissConnectingDialog();
        hideProgress();
        super.onConnectFailed();
    }

    /**
     * A manual check: it shows a dialog when there is no upgrade and doesn't schedule a retry on
     * failure, unlike automatic checks.
     */
    private void checkFwOta() {
        fetchFwOtaInfo(true);
    }

    /**
     * Callable from the background resolve task because it posts to the UI thread. It also falls
     * back to the demo device.
     */
    private void showWrongIpError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Toast.makeText(IEzVuActivity.this, "Enter wrong IP .", Toast.LENGTH_SHORT).show();
                connectDemoDevice();
            }
        });
    }

    /**
     * Downloads the image on the thread pool, then serves it. The old stream server is stopped, a
     * new one starts for the file's URI, and the gateway gets a URL made of the server's base URL,
     * a slash and the file name. If the server fails to start, the error is printed and the device
     * isn't told.
     */
    final void downloadFirmware(String url) {
        new FirmwareDownloadTask(this, new DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                stopStreamServer();
                String type = getCurrentDevice().getParameter("type");
                Uri uri = Uri.fromFile(file);
                // Devices of type wire get a server bound to the address in the system property
                // app.tether.address, which has a built-in default; other devices use the
                // constructor without an address.
                if (type != null && type.equals("wire")) {
                    streamServer = new StreamServer(getApplicationContext(), uri, System.getProperty("app.tether.address", "192.168.42.129"), 0);
                } else {
                    streamServer = new StreamServer(getApplicationContext(), uri, 0);
                }
                try {
                    streamServer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                String firmwareUrl = streamServer.getBaseUrl() + "/" + file.getName();
                HostControlGateway hgate = HostControlGateway.getInstance();
                if (hgate != null) hgate.sendSetOtaReady(firmwareUrl);
            }

            @Override
            public void onError(String msg) {
                Logger.log(TAG, "err :" + msg);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * When a helper exists, the current device is a PigeonDeviceInfo and the connect guide is
     * enabled, sign-in starts the setup wizard. Otherwise the login screen opens with request code
     * 20001.
     */
    private void signIn() {
        Analytics.sendEvent("ezcast", "function", "signin");
        Intent intent;
        if (deviceHelper != null && MediaPlayerManager.getInstance().getDeviceInfo() instanceof PigeonDeviceInfo && FeatureFlags.isConnectGuideEnabled()) {
            deviceHelper.startSetup();
        } else {
            intent = new Intent(this, AccountLoginActivity.class);
            startActivityForResult(intent, 20001);
        }
    }

    private void signOut() {
        Analytics.sendEvent("ezcast", "function", "signout");
        Intent intent = new Intent(this, AccountLogoutActivity.class);
        startActivityForResult(intent, 20002);
    }

    private void hideAd() {
        adView.setVisibility(View.GONE);
    }

    /**
     * Accepts exactly four dot-separated parts of one to three digits, each at most 255; a
     * three-digit part must start with 0, 1 or 2. A host name, or a part such as 256, returns
     * false, and connectByIp then resolves the text as a name.
     */
    public static boolean isIpAddress(String iptext) {
        String ipAddressRegEx = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        Pattern pattern = Pattern.compile(ipAddressRegEx);
        return pattern.matcher(iptext).find();
    }

    /**
     * Stops and forgets the server; does nothing when none is running.
     */
    private void stopStreamServer() {
        if (streamServer != null) {
            streamServer.stop();
            streamServer = null;
        }
    }

    /**
     * Reads the flag written by the five-tap gesture; getServerUrl also uses it to choose the
     * server.
     */
    private boolean isDebugMode() {
        SharedPreferences preferences = getSharedPreferences("EZCastSettings", Context.MODE_PRIVATE);
        return preferences.getBoolean("ezcast_debug_mode", false);
    }

    private boolean isDefaultTheme() {
        return ThemeManager2.getCurrentThemeId(this) == R.string.theme_default;
    }



    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Sends the stop action only when the bound service reports that it is mirroring.
     */
    private void stopMirror(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (screenCastService != null && screenCastService.isMirroring()) {
                Intent serviceIntent = new Intent(this, ScreenCastService.class);
                serviceIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");
                startService(serviceIntent);

            }
        }

    }

    /**
     * Blocks until a single ping exits. The ping goes to the host in the system property
     * app.ping.address, which has a built-in default. Exit status 0 means reachable; any exception
     * gives false. Only the background methods of AccessCheckTask and PingTask call it.
     */
    private boolean isNetworkReachable() {
        Boolean result = false;
        Process process = null;
        try {
            String cmd = "ping -c 1 " + System.getProperty("app.ping.address", "8.8.8.8");
            process = Runtime.getRuntime().exec(cmd);
            result = (process.waitFor() == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return result;

    }

    /**
     * Ignored while the setup wizard runs. The switch matches enum ordinals directly, so
     * reordering DeviceFunction changes which branch runs. Ordinals 6 and 8 both open settings,
     * and 8 also sets the Wi-Fi AP auto-start flag.
     */
    private void switchPageByFunction(RemoteDevice.DeviceFunction func){
        if (deviceHelper != null && deviceHelper.isStarted()) {
            Logger.log(TAG, "isGuideing, ignore switchPageByFunction " + func);
            return;
        }
        switch (func.ordinal()){
            case 1:
                showDlnaList();
                break;
            case 2:
                switchToMiracast();
                break;
            case 6:
                switchToSettings(false);
                break;
            case 7:
                launchAirSetup();
                break;
            case 8:
                switchToSettings(true);
                break;
            default:
                break;
        }
    }

    /**
     * True only for the exact value enable; a missing key or any other value gives false.
     */
    private boolean isAudioInEnabled(HashMap<ServiceBitmask.ServiceType,String> serviceHashMap) {
        String audioInSvc = serviceHashMap.get(ServiceBitmask.ServiceType.SERVICE_AUDIO_IN);
        if (audioInSvc != null && audioInSvc.equals("enable")) {
            return true;

        }
        return false;

    }



    /**
     * Records the screencast bit first, so a later startCasting goes to mirror init. While
     * mirroring, it opens the config flow, whose mirror switch can stop mirroring. Otherwise
     * wireless devices go through the guide or config flow, and wired devices go straight to
     * tryStartCasting.
     */
    private void toggleScreenCasting() {
        currentServiceBit = ServiceBitmask.ServiceType.SERVICE_SCREENCAST.getBitmask();
        if (screenCastService.isMirroring()) {
            Analytics.sendEvent("ezcast", "function", "stopscreencasting");
            startScreenCastFlow();
        } else {
            Analytics.sendEvent("ezcast", "function", "startscreencasting");
            if (!DeviceHelper.isWiredDevice(getCurrentDevice())) {
                startScreenCastFlow();
            } else {
                tryStartCasting();
            }
        }
    }

    private void launchEzScreen() {
        MediaPlayerManager.getInstance().startRemoteWindow(this, null, 0);
    }

    /**
     * Reads the global ADB setting. If it is off, capture stops and developer settings open: on
     * Android O and later directly when UsbDebugHelper allows, otherwise through its permission
     * request. If it is on, only a toast is shown.
     */
    private void enableUsbMirror() {
        boolean isEnabled = Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
        if (!isEnabled) {
            stopScreenCastService();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (UsbDebugHelper.canOpenDevSettingsDirectly(this)) {
                    UsbDebugHelper.openDevSettings(this);
                } else {
                    UsbDebugHelper.requestUsbDebugPermission(this);
                }
            } else {
                UsbDebugHelper.openDevSettings(this);
            }
        } else {
            Toast.makeText(this, "Enabled, plug in USB cable for mirroring", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the drawer background from the device config. Without a config it uses the bundled
     * drawable. With one, the left_background.image.default asset loads asynchronously. A missing
     * key throws JSONException, which is printed and leaves the background unchanged.
     */
    private void loadLeftBackground() {
        try {
            String json = this.hostManager.getConfigJson();
            if (json == null){
                navigationDrawer.setBackgroundResource(R.drawable.sidebar_background);
                return;
            }
            JSONObject root = new JSONObject(json);
            JSONObject left_background = root.getJSONObject("left_background");
            JSONObject image = left_background.getJSONObject("image");
            String defImage = image.getString("default");
            String bgUrl =  this.hostManager.buildAssetUrl(EzCastUrls.getDeviceBaseUrl(deviceInfo),defImage);
            ImageLoaderHolder.getImageLoader(this).loadImage(bgUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    BitmapDrawable d = new BitmapDrawable(loadedImage);
                    navigationDrawer.setBackground(d);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs when hostManager reports a theme change. It reloads both backgrounds and rebinds both
     * lists, so icons, colors and titles come from the new config.
     */
    private void refreshThemeUi() {
        loadMainBackground();
        loadLeftBackground();
        mainServiceAdapter.refreshAll();
        sideBarAdapter.refreshItems();
    }

    /**
     * Returns true when the preference was never written, so the guide is still owed until
     * saveConnectGuideDone runs.
     */
    private boolean needConnectGuide() {
        if (!FeatureFlags.isConnectGuideEnabled()) {
            return false;
        }
        SharedPreferences preferences = getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE);
        return preferences.getBoolean("com.teltetix.iezvu.need_connect_guide", true);
    }

    /**
     * Like loadLeftBackground, but picks the landscape or portrait image from main_background by
     * the current orientation. Without a config it leaves the background alone; applyTheme sets
     * that one.
     */
    private void loadMainBackground() {
        try {
            String json = this.hostManager.getConfigJson();
            if (json == null){
                return;
            }

            JSONObject root = new JSONObject(json);
            JSONObject mainBackground = root.getJSONObject("main_background");
            JSONObject image = mainBackground.getJSONObject("image");
            String defImage;
            if (isLandscape()) {
                defImage = image.getString("landscape");
            } else {
                defImage = image.getString("portrait");
            }
            String bgUrl =  this.hostManager.buildAssetUrl(EzCastUrls.getDeviceBaseUrl(deviceInfo),defImage);
            ImageLoaderHolder.getImageLoader(this).loadImage(bgUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    BitmapDrawable d = new BitmapDrawable(loadedImage);
                    mainContainer.setBackground(d);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A passcode is needed only in host mode, before local authorization, and when the device has
     * a passcode parameter.
     */
    private boolean needPasscode() {
        return isHostMode() && !MediaPlayerManager.getInstance().getSession().isLocallyAuthorized() && getCurrentDevice().getParameter("passcode")!=null;
    }


    /**
     * The adapters give each bound icon its service bitmask as view id, so this finds the
     * USB-mirror icon only while that row is bound. The pressed image means ADB is on.
     */
    private void updateUsbMirrorButton() {
        ImageButton imageButton = (ImageButton) findViewById(ServiceBitmask.ServiceType.SERVICE_USBMIRROR.getBitmask());
        if (imageButton != null) {
            boolean isEnabled = Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
            if (isEnabled) {
                imageButton.setImageResource(R.drawable.usb_mirror_pressed_layer);
            } else {
                imageButton.setImageResource(R.drawable.usb_mirror);
            }

        }
    }

    /**
     * Inserts one random ad entry at a random position from 1 to 3, limited to the list size.
     * Example: with a list of 2 and a draw of 3, the position becomes 2 and the entry is appended.
     * Type draws 0 to 3 give autoplay, hashtag, playlist and voice control.
     */
    private void addAdService() {
        if (FeatureFlags.isAdEnabled() && AppStorage.isAdAllowed(this)) {
            Random random = new Random();
            int position = random.nextInt(3) + 1;
            if (position > sidebarServices.size()) {
                position = sidebarServices.size();
            }
            int type = random.nextInt(4);
            ServiceBitmask.ServiceType serviceType = ServiceBitmask.ServiceType.SERVICE_AD_AUTOPLAY;
            if (type == 1) {
                serviceType = ServiceBitmask.ServiceType.SERVICE_AD_HASHTAG;
            } else if (type == 2) {
                serviceType = ServiceBitmask.ServiceType.SERVICE_AD_PLAYLIST;
            } else if (type == 3) {
                serviceType = ServiceBitmask.ServiceType.SERVICE_AD_VOICECONTROL;
            }
            sidebarServices.add(position, serviceType);
        }
    }


    /**
     * Function changes from the remote device are followed only in host mode.
     */
    @Override
    public void onFunctionChanged(RemoteDevice rd, RemoteDevice.DeviceFunction func){
        if (isHostMode()) {
            switchPageByFunction(func);
        }
    }


    /**
     * Uses the same ordinal mapping as switchPageByFunction, but DLNA and Miracast need the ON
     * status, and every case except DLNA also needs host mode.
     */
    @Override
    public void onFunctionStatusChanged(RemoteDevice device, RemoteDevice.DeviceFunction func, RemoteDevice.DeviceStatus on) {
        if (deviceHelper != null && deviceHelper.isStarted()) {
            Logger.log(TAG, "isGuideing, ignore remoteDeviceDidSwitchFunction " + func);
            return;
        }

        switch (func.ordinal()) {
            case 1:
                if (on == RemoteDevice.DeviceStatus.ON) {
                    showDlnaList();
                }
                break;
            case 2:
                if (on == RemoteDevice.DeviceStatus.ON && isHostMode()) {
                    switchToMiracast();
                }
                break;
            case 6:
                if (isHostMode()) {
                    switchToSettings(false);
                }
                break;
            case 7:
                if (isHostMode()) {
                    launchAirSetup();
                }
                break;
            case 8:
                if (isHostMode()) {
                    switchToSettings(true);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Registering an observer doubles as a request for the spinner; removeObserver hides it again.
     */
    @Override
    public void addObserver(StatusObservable statusObservable) {
        showProgress();
    }

    @Override
    public void onUsbMirrorRequested() {
        enableUsbMirror();
    }

    @Override
    public void onProgressRequested() {
        showProgress();
    }

    @Override
    public void onDisconnected(RemoteDevice rd) {
        onDeviceDisconnected();
    }

    /**
     * Synchronized with registerUsbTetherReceiver, because the receiver's own callback also
     * unregisters through this method.
     */
    public synchronized void unregisterUsbTetherReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(usbTetherReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Listens for tether state changes and power disconnects. The receiver object is created once
     * and reused for later registrations.
     */
    public synchronized void registerUsbTetherReceiver() {
        if (!receiverRegistered) {
            if (usbTetherReceiver == null) {
                usbTetherReceiver = new UsbTetherReceiver();
            }
            IntentFilter filter = new IntentFilter(TETHER_STATE_ACTION);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(usbTetherReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * A matching passcode starts casting directly; a wrong one only shows a toast, and a null
     * entry never matches.
     */
    @Override
    public void onPasscodeEntered(String passcode, Bundle bundle) {
        if (passcode != null && passcode.equals(getPasscode())) {
            startCasting();
        } else {
            Toast.makeText(this, R.string.message_incorrect_passcode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the device's passcode parameter only in host mode before local authorization,
     * otherwise an empty string. It never returns null.
     */
    private String getPasscode() {
        String passcode = null;
        if (isHostMode() && !MediaPlayerManager.getInstance().getSession().isLocallyAuthorized()) {
            passcode = getCurrentDevice().getParameter("passcode");
        }
        return (passcode!=null? passcode :"");
    }

    /**
     * Shows the host-request prompt with the requester's name, address and snapshot. Each answer
     * sends its word to the requester, reopens the request window and clears the listener, so one
     * prompt gets one answer. Full screen also drops standby.
     */
    @Override
    public void onAskRequestStream(String name, String ip, byte[] jpgData, final HostControlGateway.StreamRequestResponder responder) {
        Bundle arg = new Bundle();
        arg.putString("com.teltetix.iezvu.widget.HostRequestDialog.hostname", name);
        arg.putString("com.teltetix.iezvu.widget.HostRequestDialog.ip", ip);
        arg.putByteArray("com.teltetix.iezvu.widget.HostRequestDialog.showimage", jpgData);
        MediaPlayerManager.getInstance().setConfirmationListener(new ConfirmationListener() {
            @Override
            public void onAllow() {
                responder.sendAnswerRequestStream("allow");
                MediaPlayerManager.getInstance().showHostRequestWindow(IEzVuActivity.this);
                MediaPlayerManager.getInstance().setConfirmationListener(null);
            }

            @Override
            public void onDeny() {
                responder.sendAnswerRequestStream("deny");
                MediaPlayerManager.getInstance().showHostRequestWindow(IEzVuActivity.this);
                MediaPlayerManager.getInstance().setConfirmationListener(null);
            }

            @Override
            public void onFullScreen() {
                responder.sendAnswerRequestStream("fullscreen");
                MediaPlayerManager.getInstance().showHostRequestWindow(IEzVuActivity.this);
                MediaPlayerManager.getInstance().setConfirmationListener(null);
                MediaPlayerManager.getInstance().dismissStandby();
            }
        });
        MediaPlayerManager.getInstance().showHostRequest(this, arg);
    }

    /**
     * If the configuration changes while no connector exists and the connect state is 1, it falls
     * back to the demo device.
     */
    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        if (connector == null && getConnectState() == 1) {
            connectDemoDevice();
        }
    }

    /**
     * Choosing a different device first resets state, removes the display listener, stops capture
     * and disconnects, all before the base class connects the new item.
     */
    @Override
    public void connectItem(DeviceItem deviceItem) {
        if (!isSameDevice(deviceItem)) {
            resetDeviceState();
            MediaPlayerManager.getInstance().getSession().removeDisplayListener(this);
            stopScreenCastService();
            disconnectDevice();
        }

        super.connectItem(deviceItem);
    }

    /**
     * Cancelling the wired-connect flow stops listening for tether events. When the activity was
     * launched in mode 4, it then shows the device list.
     */
    @Override
    public void onCancel() {
        unregisterUsbTetherReceiver();
        hideProgress();
        if (getModeSelection() == 4) {
            showDeviceList(true);
        }
    }

    /**
     * Stores the update JSON and shows the update-available icon when its Android version is newer
     * than the installed version name.
     */
    @Override
    public void onError2(String json) {
        BuildVariant.saveString(this, json, "com.teltetix.iezvu.update_app_json", "");
        String version = BuildVariant.getVersionName(this);
        if (BuildVariant.isNewerVersion(parseAndroidVersion(json), version)) {
            setIconResource(131072, R.drawable.update_new_selector);

        }
    }

    /**
     * Reads Android.version. Malformed JSON or a missing key gives an empty string.
     */
    private String parseAndroidVersion(String json) {
        String version;
        try {
            version = new JSONObject(json).getJSONObject("Android").getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }

    /**
     * Support flags go into the default shared preferences, one key per feature, written with
     * commit. refreshServices writes all four on every refresh.
     */
    private void saveSupportEzChannel(boolean isSupport) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("com.teltetix.iezvu.support_ezchannel", isSupport);
        edit.commit();
    }

    private void saveSupportSocial(boolean isSupport) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("com.teltetix.iezvu.support_social", isSupport);
        edit.commit();
    }


    private void saveSupportBookmark(boolean isSupport) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("com.teltetix.iezvu.support_bookmark", isSupport);
        edit.commit();
    }

    private void saveSupportAudioIn(boolean isSupport) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("com.teltetix.iezvu.support_audioin", isSupport);
        edit.commit();
    }

    /**
     * Marks that the mirror hint toast has been shown, so onPrepareOptionsMenu shows it only once.
     */
    private void saveFirstMirror(){
        SharedPreferences preferences = getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("com.teltetix.iezvu.firstmirror", true);
        edit.commit();
    }

    private boolean isFirstMirror(){
        SharedPreferences preferences = getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE);
        return preferences.getBoolean("com.teltetix.iezvu.firstmirror", false);
    }


    /**
     * Stores the service names in list order as a JSON array, for example ["a","b"]; orderServices
     * restores that order later.
     */
    private void saveOrderedServices(ArrayList<ServiceBitmask.ServiceType> serviceList) {
        SharedPreferences preferences = getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        JSONArray array = new JSONArray();

        for (ServiceBitmask.ServiceType s: serviceList) {
            array.put(s.getServiceName());
        }
        edit.putString("com.teltetix.iezvu.ordered_service", array.toString());
        edit.commit();
    }

    /**
     * Returns the saved names in order. No entry, or JSON that doesn't parse, gives an empty list,
     * which makes orderServices keep the default order.
     */
    private ArrayList<String> loadOrderedServices() {
        ArrayList<String> serviceNameList = new ArrayList<String>();
        SharedPreferences preferences = getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE);
        String orderedServices = preferences.getString("com.teltetix.iezvu.ordered_service", null);
        if (orderedServices != null) {
            try {
                JSONArray array = new JSONArray(orderedServices);
                for (int i = 0; i < array.length(); i++) {
                    serviceNameList.add(array.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return serviceNameList;
    }

    /**
     * Sets the launched flag and records the launch time in milliseconds.
     */
    private void saveLaunched() {
        SharedPreferences preferences = getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("com.teltetix.iezvu.launch", true);
        edit.commit();
        AppStorage.saveLaunchTime(this, new Date().getTime());
    }

    private boolean isLaunched() {
        SharedPreferences preferences = getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE);
        return preferences.getBoolean("com.teltetix.iezvu.launch", false);
    }

    private void saveConnectGuideDone() {
        SharedPreferences preferences = getSharedPreferences("com.teltetix.iezvu", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("com.teltetix.iezvu.need_connect_guide", false);
        edit.commit();
    }
    /**
     * Shows the new-comment icon when the message JSON has new_notice equal to 1.
     */
    @Override
    public void onMessage(String json) {

        if (hasNewNotice(json)) {
            setIconResource(65536, R.drawable.comment_new_selector);

        }
    }

    /**
     * unread defaults to 0 when absent. Malformed JSON is printed and the icons stay as they are.
     */
    private void fetchNotificationCount(){
        notificationNewsHelper.loadNews(new NotificationNewsHelper.NewsCallback() {
            @Override
            public void onResult(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int unread = jsonObject.optInt("unread",0);
                    updateNotificationIcon(unread);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With no connector nothing changes. When the device offers the news service, the icon and
     * navigation icon show a dot if unread is above 0, and the launcher badge shows the count.
     * Otherwise both icons reset and the badge is cleared. Badges are skipped on one
     * manufacturer's devices.
     */
    private void updateNotificationIcon(final int unread) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connector == null) {
                    return;
                }
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (connector.getServices(getCurrentDevice()).containsKey(ServiceBitmask.ServiceType.SERVICE_NOTIFICATION_NEWS)) {
                    if (unread > 0) {
                        setIconResource(36864, R.drawable.notification_news_new_selector);
                        toolbar.setNavigationIcon(R.drawable.noti_side_dot);
                    } else {
                        setIconResource(36864, R.drawable.notification_news_selector);
                        toolbar.setNavigationIcon(R.drawable.noti_side);

                    }
                    if (!Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                        BadgeHelper.setBadgeCount(IEzVuActivity.this, unread);
                    }

                } else {
                    setIconResource(36864, R.drawable.notification_news_selector);
                    toolbar.setNavigationIcon(R.drawable.noti_side);
                    if (!Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                        BadgeHelper.setBadgeCount(IEzVuActivity.this, 0);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no view has that id, as happens while the matching row isn't bound.
     */
    private void setIconResource(int viewId, int resId) {
        ImageView imageView = (ImageView) findViewById(viewId);
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Only a new_notice of exactly 1 counts. A missing key or bad JSON throws inside and gives
     * false.
     */
    private boolean hasNewNotice(String json) {
        try {
            JSONObject jRoot = new JSONObject(json);
            int new_notice = jRoot.getInt("new_notice");

            if (new_notice == 1) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Registered by connectWire. When tethering turns on, it brings this activity to the front.
     * When tethering goes off, or power is lost without tethering, it ends the wired session if
     * the connect state is 2.
     */
    private class UsbTetherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(TAG, "onReceive = " + intent.getAction());
            int connectState = getConnectState();
            if (TETHER_STATE_ACTION.equals(intent.getAction())) {
                boolean tethered = UsbTethering.isTethered(IEzVuActivity.this);
                Logger.log(TAG, "is usb tethered = " + tethered);
                if (!tethered) {
                    if (connectState == 2) {
                        handlePowerDisconnect(context);
                    }
                } else {
                    Intent i = new Intent(IEzVuActivity.this, IEzVuActivity.class);
                    // CLEAR_TOP with this activity's own class removes anything stacked above an
                    // existing instance and returns to it.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                boolean tethered = UsbTethering.isTethered(IEzVuActivity.this);
                Logger.log(TAG, "is usb tethered = " + tethered);
                if (!tethered && connectState == 2) {
                    handlePowerDisconnect(context);
                }
            }
        }

        /**
         * Unregisters first so later tether broadcasts don't repeat the teardown. Only a wired
         * current device is disconnected and replaced by the device list and the demo device.
         */
        private void handlePowerDisconnect(Context context) {
            unregisterUsbTetherReceiver();
            //check if currently using wire connect type device
            if (DeviceHelper.isWiredDevice(getCurrentDevice())) {
                disconnectCurrentDevice();
                showDeviceList(true);
                connectDemoDevice();
            }

        }
    }

    /**
     * Finds the screencast icon and label by the ids the adapters assigned. If that row isn't
     * bound, nothing changes, not even the menu icon. With a config, the icon and optional name
     * come from app_functions.screencast_on or app_functions.screencast; an empty name keeps the
     * old label.
     */
    private void updateScreenCastIcon(boolean isMirroring) {
        final ImageView imageView = (ImageView) findViewById(ServiceBitmask.ServiceType.SERVICE_SCREENCAST.getBitmask());
        if (imageView != null) {
            final TextView textView = (TextView) findViewById(ServiceBitmask.ServiceType.SERVICE_SCREENCAST.getTextRes());

            String json = this.hostManager.getConfigJson();
            if (json != null) {
                String key = isMirroring ? "screencast_on" : "screencast";
                try {
                    JSONObject root = new JSONObject(json);
                    JSONObject functions = root.getJSONObject("app_functions");
                    JSONObject image = functions.getJSONObject(key);
                    String iconName = image.getString("image");


                    String baseUrl = EzCastUrls.getDeviceBaseUrl(getCurrentDevice());
                    String serviceUrl = this.hostManager.buildAssetUrl(baseUrl, iconName);
                    ImageLoaderHolder.getImageLoader(this).displayImage(serviceUrl, imageView);

                    String serviceName = functions.getJSONObject(key).optString("name");
                    if (!serviceName.isEmpty())
                        textView.setText(serviceName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            updateMirrorMenuIcon(isMirroring);
        }

    }
    /**
     * mutate gives this menu icon its own drawable state, so the blue filter doesn't tint other
     * users of the same resource. When not mirroring, the untinted drawable is set.
     */
    private void updateMirrorMenuIcon(boolean isMirroring ) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        MenuItem mirrorIcon = null ;
        if(toolbar !=null && toolbar.getMenu() != null )
        {   Menu topMenu = toolbar.getMenu();
            mirrorIcon = topMenu.findItem(R.id.action_mirror);
        }

        if (mirrorIcon != null)
        {
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_screencast_on).mutate();
            if (isMirroring) {
                icon.setColorFilter(getResources().getColor(R.color.icon_blue), PorterDuff.Mode.SRC_ATOP);
            }
            mirrorIcon.setIcon(icon);
        }
    }

    /**
     * With mobile data, or on Android 10 and later, cast settings open at once. Otherwise the
     * guide fragment shows immediately and Wi-Fi watching starts 700 ms later. A connection opens
     * cast settings. A timeout restores the screencast icon, starts screencast if it isn't running
     * and retries a pending OTA check.
     */
    private void checkWifiThenCast() {
        if (wifiHelper == null) {
            wifiHelper = new WifiHelper(this);
        }
        if (wifiHelper.hasMobileData() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CastSettingsLauncher.openCastSettings(this);
            return;
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiHelper.startWatching(new WifiHelper.WifiCallback() {
                    @Override
                    public void onConnected() {
                        dismissGuideFragment();
                        CastSettingsLauncher.openCastSettings(IEzVuActivity.this);
                    }

                    @Override
                    public void onTimeout() {
                        dismissGuideFragment();
                        if (screenCastService != null) {
                            updateScreenCastIcon(screenCastService.isMirroring());
                            if (!screenCastService.isMirroring()) {
                                switchService(ServiceBitmask.ServiceType.SERVICE_SCREENCAST);
                            }
                        }
                        retryFwOtaIfPending();
                    }
                });
            }
        }, 700);
        showGuideFragment();
    }

    /**
     * Clears the flag before posting, so a failure during the retry sets it again for a later
     * attempt. The retry runs as an automatic check, not a manual one.
     */
    private void retryFwOtaIfPending() {
        if (pendingFwOtaRetry) {
            pendingFwOtaRetry = false;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchFwOtaInfo(false);
                }
            }, 700);
        }
    }

    /**
     * Tagged with the class's simple name, which dismissGuideFragment uses to find it.
     */
    private void showGuideFragment() {
        GuideFragment fragment = new GuideFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, GuideFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    private void dismissGuideFragment() {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(GuideFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * While the Wi-Fi AP service is current, only the state changes, since that flow disconnects
     * on purpose. Otherwise the device is torn down and the demo device reconnects behind the
     * device list.
     */
    private void onDeviceDisconnected() {
        if (isFinishing()) {
            return;
        }
        connectionState = DeviceActivity.ConnectionState.DISCONNECTED;
        if (!(currentService instanceof WifiApService)) {
            MediaPlayerManager.getInstance().getSession().removeDisplayListener(this);
            disconnectCurrentDevice();
            showDeviceList(false);
            connectDemoDevice();
        }

    }

    /**
     * Does nothing when the connect state is already 0. Otherwise it closes the host link and
     * streaming before disconnecting the device, releases the session before its manager, drops
     * the screen-cast binding, and finally sets the state to 0.
     */
    private void disconnectCurrentDevice() {
        if (getConnectState() != 0) {
            if (connector != null && connector.shouldShowRemote()) {
                MediaPlayerManager.getInstance().disconnectHost();
            }
            MediaPlayerManager.getInstance().stopStreaming(this);
            stopMirror();
            disconnectDevice();
            MediaPlayerManager.getInstance().getSession().release();
            MediaPlayerManager.getInstance().release();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
            setConnectState(0);
        }
    }

    @Override
    public void onMiracodeSubmit(String ip) {
        connectByIp(ip);
    }

    /**
     * Closes the device list, shows progress, then resolves and connects in the background. A
     * found device may get the remember prompt and goes to onDeviceConnected; a failure shows the
     * wrong-IP toast and returns to the demo device.
     */
    private void connectByIp(final String ip) {
        closeDeviceList();
        showProgress();
        final IpConnectDeviceHelper helper = new IpConnectDeviceHelper(this);
        helper.setConnectionListener(new DeviceHelper.ConnectionListener() {
            @Override
            public int getState() {
                return IEzVuActivity.this.getConnectState();
            }

            @Override
            public void onDeviceFound(DeviceInfo info) {
                showRememberDeviceDialog(info);
                onDeviceConnected(info);
            }

            @Override
            public void onConnectFailed(int code) {
                showWrongIpError();
            }
        });
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String address = ip;
                // resolve host names before connecting
                if (!isIpAddress(address)) {
                    try {
                        // Name resolution does network I/O, which Android doesn't allow on the
                        // main thread. On failure the error is shown and no connection is tried.
                        address = InetAddress.getByName(address).getHostAddress();
                    } catch (UnknownHostException e) {
                        showWrongIpError();
                        e.printStackTrace();
                        return null;
                    }
                }
                helper.connectToIp(address);
                return null;
            }
        }.execute(new Void[0]);
    }

    private interface CompletionCallback {
        void onDone();
    }

    /**
     * Pops one entry of the framework fragment back stack when there is one; only an empty stack
     * gets the default back handling.
     */
    private void handleBackStack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Finds the drawer's sign-out cell by its tag, which SideBarAdapter sets to the service type,
     * and shows it only while signed in.
     */
    private void updateSignOutVisibility() {
        if (sidebarRecycler != null) {
            View signOutItem = sidebarRecycler.findViewWithTag(ServiceBitmask.ServiceType.SERVICE_SIGNOUT);
            if (signOutItem != null) {
                if (userInfo != null) {
                    signOutItem.setVisibility(View.VISIBLE);
                } else {
                    signOutItem.setVisibility(View.GONE);
                }
            }
        }
    }

    private String getAppTitle() {
        return BuildVariant.getVersionName(this);
    }

    /**
     * Prefers the build variant's country code and falls back to the default locale's country.
     * refreshServices hides the social service when it is CN.
     */
    private String getCountry2() {
        String country = BuildVariant.getCountryCode(this);
        if (country == null) {
            country = Locale.getDefault().getCountry();
        }
        return country;
    }

    private void updateTestModeVisibility() {
        if (isDebugMode()) {
            testModeText.setVisibility(View.VISIBLE);
        } else {
            testModeText.setVisibility(View.GONE);
        }
    }

    /**
     * Closes window id 0 of the tethering alert window class, if it is open.
     */
    private void showTetheringAlert() {
        StandOutWindow.close(this, TetheringAlertWindow.class, 0);
    }

    // Result: 0 network unreachable or error, 1 service enabled, 2 service disabled, 3 cancelled.
    class AccessCheckTask extends AsyncTask<String, Void, Integer> {
        HttpClient client;
        HttpResponse response;
        /**
         * Returns 3 when already cancelled. Otherwise it posts the JSON body and reads the reply
         * as ISO-8859-1 lines into one string. isEnable true gives 1, any other parsed reply gives
         * 2, and a parse or I/O failure falls through to 0.
         */
        @Override
        protected Integer doInBackground(String... params) {
            if (isCancelled()) {
                return 3;
            }

            if (isNetworkReachable() == false) {
                return 0;
            }

            try {
                String url = params[0];
                String data = params[1];
                HttpPost post = new HttpPost(url);
                StringEntity se = new StringEntity(data);
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                post.setEntity(se);
                response = client.execute(post);
                if (response != null) {
                    InputStream is = response.getEntity().getContent();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"),8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();
                        String jsonData = sb.toString();
                        JSONObject jRoot = new JSONObject(jsonData);
                        if (jRoot.optBoolean("isEnable", false)) {
                            return 1;
                        } else {
                            return 2;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error converting result " + e.toString());
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Runs on the UI thread, where the toolbar's action_ezscreen handler reads
            // networkStatus.
            networkStatus = integer;
        }

        @Override
        protected void onPreExecute() {
            // The client is made before the background step, with a 5 s connection timeout.
            client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
        }
    }

    /**
     * Builds the access query from the app id, product name, OS, installed version name and
     * service key, and posts it to the server that getServerUrl picks. If the package info is
     * missing, app_version is simply left out.
     */
    private void queryAppService() {
        accessCheckTask = new AccessCheckTask();
        JSONObject object = new JSONObject();
        String url = getServerUrl() + "/upgrade/ezscreen/AppServiceQuery.php";
        String packageName = getPackageName();
        try {
            object.put("app_id", packageName);
            object.put("app_product_name", "EZCast");
            object.put("app_os", "android");
            object.put("app_version", getPackageManager().getPackageInfo(packageName, 0).versionName);
            object.put("app_service", "ezcast-bundle-ezscreen");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        accessCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, object.toString()});
    }

    /**
     * Opens the web service only when a ping succeeds. onDeviceConnected starts it when a share
     * intent is pending.
     */
    private class PingTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return isNetworkReachable();
        }

        @Override
        protected void onPostExecute(Boolean hasNet) {
            if (hasNet) {
                switchService(ServiceBitmask.ServiceType.SERVICE_WEB);
            }
        }
    }


    /**
     * After the base class handles the connection, it registers for display events and handles a
     * pending share intent. It saves the device as last used unless the direct-SSID flag is on or
     * it is the demo device. With direct-SSID on, real devices get the remember prompt instead.
     */
    @Override
    protected void onDeviceConnected(DeviceInfo deviceInfo) {
        super.onDeviceConnected(deviceInfo);

        MediaPlayerManager.getInstance().getSession().addDisplayListener(this);
        if (webSharedIntent != null) {
            // With the default locale's country CN and mode 1, the share intent is dropped;
            // otherwise a ping decides whether the web service opens.
            if (isChinaLocale(getApplicationContext()) && getModeSelection() == 1) {
                webSharedIntent = null;
            } else {
                new PingTask().execute(new Void[0]);
            }
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if (FeatureFlags.isDirectSsidEnabled() || deviceInfo instanceof DemoDeviceInfo) {
            if (FeatureFlags.isDirectSsidEnabled() && !(deviceInfo instanceof DemoDeviceInfo)) {
                showRememberDeviceDialog(deviceInfo);
            }
        } else {
            // Uses the name parameter when present and non-empty, else the device's own name.
            String name = deviceInfo.getParameter("name");
            if (name == null || name.isEmpty()) {
               name = deviceInfo.getName();
            }
            LastDevicePrefs.saveLastDevice(name, ssid, this);
        }
    }


    @Override
    public void onRequestStreamAnswer(String answer) {
        if (currentServiceBit == 0) {
            // the request made on connect, before any service was picked: the device's answer
            super.onRequestStreamAnswer(answer);
            return;
        }
        // allow turns off further host-control requests through AppSettings, shows the standby
        // image and starts the chosen service. deny shows a message and turns requests back on.
        if (answer.compareTo("allow") == 0) {
            AppSettings.setEnabled(false);
            StreamingStandby.startStandbyImage(this);
            startCasting();
        } else if (answer.compareTo("deny") == 0) {
            Toast.makeText(this, getString(R.string.host_control_message_deny), Toast.LENGTH_LONG).show();
            AppSettings.setEnabled(true);
        } else {
            answer.compareTo("wait");
        }
    }

    /**
     * With accounts disabled, only the edit icon is hidden. Signed out: default icon, empty name,
     * no sign-out entry. Signed in: sign-out added (addItem keeps one copy), the username if
     * non-empty, and the photo with a very large corner radius so it renders round, or else a
     * default profile image.
     */
    private void updateAccountUi() {
        if (!FeatureFlags.isAccountEnabled()) {
            editAccountIcon.setVisibility(View.GONE);
            return;
        }

        userInfo = AccountStore.getUserInfo(this);
        updateSignOutVisibility();
        if (userInfo == null) {
            //default account
            editAccountIcon.setVisibility(View.GONE);
            Logger.log(TAG, "no valid user info");
            accountIcon.setImageResource(R.drawable.default_account);
            accountNameText.setText("");
            removeSideBarItem(ServiceBitmask.ServiceType.SERVICE_SIGNOUT);
            return;
        }
        editAccountIcon.setVisibility(View.VISIBLE);

        addSideBarItem(ServiceBitmask.ServiceType.SERVICE_SIGNOUT);
        if (!userInfo.getUsername().isEmpty()) {
            accountNameText.setText(userInfo.getUsername());
        }
        if (!userInfo.getLastImage().isEmpty()) {
            String photoUrl = userInfo.getLastImage();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(1000, 1))
                    .showImageOnLoading(android.R.color.transparent)
                    .showImageForEmptyUri(R.drawable.circle)
                    .showImageOnFail(R.drawable.circle)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoaderHolder.getImageLoader(this).displayImage(photoUrl, accountIcon, options);
        }else {
            accountIcon.setImageResource(R.drawable.default_profile);
        }
    }

    /**
     * The screencast bit starts mirror init. An AppLauncher service launches now, or after its
     * permissions are granted through onRequestPermissionsResult. Anything else opens a service
     * screen (the demo screen for the demo handler) with the bit and connection state, passing and
     * then clearing a pending share intent.
     */
    private void startCasting() {
        if (currentServiceBit == ServiceBitmask.ServiceType.SERVICE_SCREENCAST.getBitmask()) {
            startMirrorInit();
        } else if (currentService instanceof AppLauncher) {
            if (currentService.getRequiredPermissions() == null) {
                launchAppNow();
            } else if (!PermissionUtils.hasPermissions(this, currentService.getRequiredPermissions())) {
                ActivityCompat.requestPermissions(this, currentService.getRequiredPermissions(), PERMISSION_REQUEST_CODE);
            } else {
                launchAppNow();
            }
        } else {
            // the demo device's services open on the demo screen
            Intent i = new Intent(this, connector instanceof DemoHandler ? DemoEZCastActivity.class : EzCastActivity.class);
            i.putExtra("ezcast.servicebit.ezcastactivity.bundle", currentServiceBit);
            i.putExtra(CONNECTION_STATE_KEY, connectionState);
            if (webSharedIntent != null) {
                i.putExtra("web shared bundle", webSharedIntent);
                webSharedIntent = null;
            }
            startActivityForResult(i, 12331);
        }
    }

    /**
     * Needs the overlay permission first. Once it is granted, local streaming stops and the
     * service is told to initialize mirroring; a denial does nothing.
     */
    private void startMirrorInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PermissionHelper.checkOverlayPermission(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    MediaPlayerManager.getInstance().stopStreaming(IEzVuActivity.this);
                    Intent serviceIntent = new Intent(IEzVuActivity.this, ScreenCastService.class);
                    serviceIntent.setAction("com.teltetix.ezdisplay.service.initmirror");
                    IEzVuActivity.this.startService(serviceIntent);
                }

                @Override
                public void onDenied() {
                }
            });
        }
    }

    /**
     * Requires currentService to be an AppLauncher. It passes the connection state and the
     * connector's URL parameters for the current device.
     */
    private void launchAppNow() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(CONNECTION_STATE_KEY, connectionState);
        DeviceInfo deviceInfo = getCurrentDevice();
        ((AppLauncher) currentService).launchApp(IEzVuActivity.this, getCurrentDevice(), bundle, connector.getUrlParameter(deviceInfo));
    }

    /**
     * Sets the title, installs the toolbar as the action bar and links it to the drawer.
     * setupSideBar calls it again on every refresh.
     */
    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        updateTitle();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this
                , drawerLayout
                 , toolbar
                 , R.string.close
                , R.string.open) {
            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // slide the main content along with the drawer
                float moveFactor = (sidebarRecycler.getWidth() * slideOffset);
                // Example: a 300 px wide drawer list that is half open (offset 0.5) shifts the
                // content 150 px.
                mainContainer.setTranslationX(moveFactor);
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        mDrawerToggle.syncState();

        toolbar.setNavigationIcon(R.drawable.noti_side);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The arrow opens the device list with the current value of active and then clears
                // it. The wire item removes the session listeners before starting a wired
                // connection.
                if (item.getItemId() == R.id.action_arrow) {
                    DeviceActivity.connectState = 1;
                    showDeviceList(active);
                    active = false;
                    return true;
                } else if (item.getItemId() == R.id.action_wire) {
                    DeviceActivity.connectState = 1;
                    MediaPlayerManager.getInstance().getSession().removeDisplayListener(IEzVuActivity.this);
                    MediaPlayerManager.getInstance().getSession().removeEzcastListener(IEzVuActivity.this);
                    connectWire();
                    return true;
                } else if (item.getItemId() == R.id.action_ezscreen) {
                    // Result by networkStatus: 1 with both flags launches the remote window, 2
                    // shows the update hint, 0 or 3 shows the network hint, and 1 without the
                    // flags does nothing.
                    if (FeatureFlags.isEzScreenEnabled() && FeatureFlags.isEzScreenSupported() && networkStatus.intValue() == 1) {
                        Toast.makeText(IEzVuActivity.this, "Launch EZScreen", Toast.LENGTH_SHORT).show();
                        launchEzScreen();
                    } else if (networkStatus.intValue() == 2) {
                        Toast.makeText(IEzVuActivity.this, getText(R.string.ezscreen_update_hint), Toast.LENGTH_SHORT).show();
                    }else if (networkStatus.intValue() != 1) {
                        Toast.makeText(IEzVuActivity.this, getText(R.string.ezscreen_network_hint), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (item.getItemId() == R.id.action_mirror) {
                    // After toggling, the mirror item falls through to return false.
                    toggleScreenCasting();
                }
                return false;
            }
        });
        drawerLayout.addDrawerListener(mDrawerToggle);
    }


    /**
     * Only when the device offers SERVICE_FW_OTA: a listener stores the gateway's OTA config and
     * runs an automatic check, then the config is requested.
     */
    private void loadFwOtaUrl(HostControlGateway gateway) {
        HashMap<ServiceBitmask.ServiceType, String> services = connector.getServices(getCurrentDevice());
        if (services != null && services.containsKey(ServiceBitmask.ServiceType.SERVICE_FW_OTA)) {
            gateway.addOtaConfigListener(new HostControlGateway.OtaConfigListener() {
                @Override
                public void onOtaConfig(String url) {
                    fwOtaInfo = url;
                    fetchFwOtaInfo(false);

                }
            });
            gateway.fetchOtaConfig();
        }
    }

    /**
     * Without OTA info, manual and automatic checks alike show only the no-info dialog. Otherwise
     * the vendor, firmware version and MAC address form the query. A failure marks a retry only
     * for automatic checks, and a null result shows the no-upgrade dialog only for manual ones.
     * Debug notices post to the main thread when enabled.
     */
    private void fetchFwOtaInfo(final boolean manuelCheck) {
        if (fwOtaInfo == null) {
            showNoValidOtaInfoDialog();
            return;
        }
        SystemInfo systemInfo = new Gson().fromJson(fwOtaInfo, SystemInfo.class);
        String test = EzCastUrls.getFwOtaUrl(this) + "?vendor=" + systemInfo.getVendor() + "&firmware_version=" + systemInfo.getFirmware_version() + "&device_id=" + systemInfo.getMac_address();
        AsyncHttpGet getRequest = new AsyncHttpGet(test);
        AsyncHttpClient.getDefaultInstance()
                .executeJSONObject(getRequest, new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(final Exception ex, AsyncHttpResponse response, JSONObject result) {
                        // UI work from this callback goes through the main-looper handler or
                        // runOnUiThread rather than touching views directly.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        if (ex != null) {
                            if (!manuelCheck) {
                                pendingFwOtaRetry = true;
                            }
                            ex.printStackTrace();
                            if (!isFinishing() && AppStorage.isNotifyEnabled(Application.getInstance())) {
                                final DebugInfo info = new DebugInfo("[Fail]" + "Api Info", "Fwota resp : " + ex.getMessage());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DebugHistory.saveAndShow(Application.getInstance(), info, NotificationHelper.NotificationId.NOTIFICATION_API_INFO);
                                    }
                                });
                            }
                            return;
                        }
                        if (result == null) {
                            if (!isFinishing() && AppStorage.isNotifyEnabled(Application.getInstance())) {
                                final DebugInfo info = new DebugInfo("[Fail]" + "Api Info", "Fwota resp : result null");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DebugHistory.saveAndShow(Application.getInstance(), info, NotificationHelper.NotificationId.NOTIFICATION_API_INFO);
                                    }
                                });
                            }
                            if (manuelCheck) {
                                showNoUpgradeDialog();
                            }
                            return;
                        }
                        try {
                            Gson gson = new Gson();
                            if (!isFinishing() && AppStorage.isNotifyEnabled(Application.getInstance())) {
                                final DebugInfo info = new DebugInfo("[Success]" + "Api Info", "Fwota resp : " + result.toString());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DebugHistory.saveAndShow(Application.getInstance(), info, NotificationHelper.NotificationId.NOTIFICATION_API_INFO);
                                    }
                                });
                            }
                            UpgradeInfo upgradeInfo = gson.fromJson(result.toString(), UpgradeInfo.class);
                            handleOtaInfo(upgradeInfo, manuelCheck);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Nothing happens without OTAInfo or with an empty file URL. Otherwise the icon shows the
     * upgrade flag. A manual check shows the upgrade or no-upgrade dialog; an automatic one
     * downloads at once only when both upgrade and force are set. Example: automatic, upgrade
     * true, force false changes only the icon.
     */
    private void handleOtaInfo(UpgradeInfo upgradeInfo, boolean manuelCheck) {
        OtaInfo otaInfo = upgradeInfo.getOTAInfo();
        if (otaInfo == null) {
            Logger.log(TAG, "otaInfo should not be null");
            return;
        }
        String ota_fw_file = otaInfo.getOTAFwFile();
        boolean isForceOTA = otaInfo.isForceOTA();
        if (ota_fw_file != null && !ota_fw_file.isEmpty()) {
            String currentVersion = getCurrentDevice().getParameter("srcvers");
            boolean upgrade = upgradeInfo.getUpgrade();

            loadFwOtaIcon(upgrade);

            if (manuelCheck) {
                if (upgrade) {
                    showUpgradeDialog(currentVersion, upgradeInfo.getLatest_version(), ota_fw_file);
                } else {
                    showNoUpgradeDialog();
                }

            } else {
                // a forced upgrade is downloaded without asking
                if (upgrade && isForceOTA) {
                    downloadFirmware(ota_fw_file);
                }
            }
        }
    }

    /**
     * Posted to the UI thread because it can be called from the HTTP callback.
     */
    private void showNoValidOtaInfoDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(IEzVuActivity.this, R.style.DialogStyle)
                        .setMessage(R.string.title_fw_ota_message_no_valid_otainfo)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Posted to the UI thread for the same reason; both manual-check branches and the null-result
     * path use it.
     */
    private void showNoUpgradeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(IEzVuActivity.this, R.style.DialogStyle)
                        .setMessage(R.string.title_fw_ota_message_no_upgrade)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        });
    }

    private void showUpgradeDialog(String currentVersion, String latestVersion, String ota_file) {

        runOnUiThread(new OtaUpdateDialogRunnable(this, currentVersion, latestVersion, ota_file));
    }

    /**
     * With a config, the icon comes from app_functions.fw_ota_new or app_functions.fw_ota; without
     * one, the bundled selectors are used. The view is found by the bitmask id the adapters
     * assign, so nothing changes while that row isn't bound.
     */
    private void loadFwOtaIcon(final boolean hasOta) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = (ImageView) findViewById(ServiceBitmask.ServiceType.SERVICE_FW_OTA.getBitmask());
                if (imageView != null) {
                    String json = hostManager.getConfigJson();
                    if (json != null) {
                        String appFunctionsKey;
                        if (hasOta) {
                            appFunctionsKey = "fw_ota_new";
                        } else {
                            appFunctionsKey = "fw_ota";
                        }
                        try {
                            JSONObject root = new JSONObject(json);
                            JSONObject functions = root.getJSONObject("app_functions");
                            JSONObject image = functions.getJSONObject(appFunctionsKey);
                            String iconName = image.getString("image");
                            String baseUrl = EzCastUrls.getDeviceBaseUrl(getCurrentDevice());
                            String serviceUrl = hostManager.buildAssetUrl(baseUrl, iconName);
                            ImageLoaderHolder.getImageLoader(IEzVuActivity.this).displayImage(serviceUrl, imageView);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (hasOta) {
                            imageView.setImageResource(R.drawable.fw_ota_new_selector);
                        } else {
                            imageView.setImageResource(R.drawable.fw_ota_selector);
                        }

                    }
                }
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);
    }

    /**
     * Both helpers do nothing before setupSideBar has created the adapter, for example when
     * initViews calls updateAccountUi.
     */
    private void addSideBarItem(ServiceBitmask.ServiceType type) {
        if (sideBarAdapter != null) {
            sideBarAdapter.addItem(type);
        }

    }

    private void removeSideBarItem(ServiceBitmask.ServiceType type) {
        if (sideBarAdapter != null) {
            sideBarAdapter.removeItem(type);
        }
    }

    /**
     * True when the key exists with any value other than disable.
     */
    private boolean isEzChannelEnabled(HashMap<ServiceBitmask.ServiceType, String> serviceHashMap) {
        String service = serviceHashMap.get(ServiceBitmask.ServiceType.SERVICE_EZCHANNEL);
        return service != null && !service.equals("disable");
    }

    /**
     * Returns true unless the device lists SERVICE_BOOKMARK (or is the demo device) and the value
     * is null or disable. Example: a demo device without the key gets null, so false.
     */
    private boolean isBookmarkEnabled(HashMap<ServiceBitmask.ServiceType, String> serviceHashMap) {
        boolean isSupport = true;
        if (serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_BOOKMARK) || getCurrentDevice() instanceof DemoDeviceInfo) {
            String bookmarkSvc = serviceHashMap.get(ServiceBitmask.ServiceType.SERVICE_BOOKMARK);
            if (bookmarkSvc == null || bookmarkSvc.equals("disable")) {
                isSupport = false;
            }

        }
        return isSupport;
    }

    /**
     * For a device already of type wire: with Play services and SERVICE_EZCHROMECAST it runs the
     * Wi-Fi check, else it just reports the existing wired connection. Any other device starts
     * listening for tether events and hands the wired setup to DeviceInfoLookup.
     */
    private void connectWire() {

        showTetheringAlert();
        DeviceInfo deviceInfo = getCurrentDevice();
        String type = deviceInfo.getParameter("type");
        if (type != null && type.equals("wire")) {
            HashMap<ServiceBitmask.ServiceType, String> serviceHashMap = connector.getServices(deviceInfo);
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(IEzVuActivity.this) == ConnectionResult.SUCCESS && serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_EZCHROMECAST)) {
                checkWifiThenCast();
            } else {
                Toast.makeText(this, R.string.msg_already_connected_wire, Toast.LENGTH_LONG).show();
            }
            return;
        }
        final DeviceInfoLookup deviceInfoLookup = new DeviceInfoLookup();
        hideProgress();
        registerUsbTetherReceiver();
        deviceInfoLookup.checkBluetoothReady(this, new TetheringCallback(this, deviceInfoLookup));
    }

    @Override
    public void onWifiApRequested() {
        showWifiApDialog();
    }

    @Override
    public void onHelp() {
        switchService(ServiceBitmask.ServiceType.SERVICE_HELP);
    }

    @Override
    public void onAutoStartWifi() {
        showWifiApDialog();
    }


    private void dismissMediaDialog() {
        if (mediaServiceDialog != null &&mediaServiceDialog.isShowing()) {
            mediaServiceDialog.dismiss();
        }
    }

    /**
     * Builds a new dialog on each call around the shared mediaServiceAdapter; tapping a row
     * dismisses it.
     */
    private void showMediaServiceDialog() {
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.media_service_list,null, false);
        recyclerView.setAdapter(mediaServiceAdapter);
        DividerDecoration divider = new DividerDecoration(this, LinearLayoutManager.VERTICAL);
        divider.setColor(Color.GRAY);

        recyclerView.addItemDecoration(divider);
        mediaServiceDialog = new AlertDialog.Builder(this, R.style.DialogStyle)
                .setView(recyclerView)
                .create();
        if (!mediaServiceDialog.isShowing()) {
            mediaServiceDialog.show();
        }
    }


    @Override
    public TextView getDeviceNameView() {
        return (TextView) findViewById(R.id.device_name);
    }

    @Override
    public TextView getSsidView() {
        return (TextView) findViewById(R.id.device_ssid);
    }


    /**
     * Moves to the demo device and resumes the setup wizard.
     */
    @Override
    public void onGuideRequested(boolean isDemo) {
        super.onConfigChanged();
        connectDemoDevice();
        deviceHelper.restoreSetup(isDemo);
    }

    @Override
    public void onGuideDismissed() {

    }

    /**
     * Only the wire type acts: it finishes the wizard, removes the session listeners and starts
     * the wired connection.
     */
    @Override
    public void onDeviceTypeSelected(SetupWizardController.DeviceType type) {
        switch (type) {
            case DEVICE_TYPE_WIRE:
                deviceHelper.finishSetup();
                DeviceActivity.connectState = 1;
                MediaPlayerManager.getInstance().getSession().removeDisplayListener(this);
                MediaPlayerManager.getInstance().getSession().removeEzcastListener(this);
                connectWire();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeviceSelected(DeviceInfo info) {
        DeviceActivity.connectState = 1;
        connectItem(new EzCastDeviceItem(info));
    }

    @Override
    public void onAdPopUpRequested() {
        showAdPopUp();
    }

    /**
     * A closing settings fragment also sends the user back to the device list.
     */
    @Override
    public void removeObserver(StatusObservable statusObservable) {
        hideProgress();
        if (statusObservable instanceof SettingsFragment) {
            showDeviceList(false);
        }
    }

    /**
     * Runs when the connection's services are ready. It rebuilds both lists; for a host session it
     * also fetches device params, reports device info and registers for news. It then sets the
     * role label, registers the theme listener, gives the session to a running wizard and logs
     * success.
     */
    @Override
    public void onDone() {
        refreshServices();
        if (connector instanceof HostSession) {
            RemoteSchemaHelper.fetchDeviceParams(this, this, getCurrentDevice(), connector.getUrlParameter(getCurrentDevice()));
            ((HostSession) connector).reportDeviceInfo(this, getCurrentDevice());
            notificationNewsHelper.registerDevice(getCurrentDevice());
        }
        // The label is the settings name plus a space, but only with role support on a host
        // session; otherwise it is empty.
        String roleText = FeatureFlags.isRoleSupported() && connector instanceof HostSession ? AppSettings.getName() + " " : "";
        ((TextView) findViewById(R.id.iezvu_main_role_text)).setText(roleText);
        if (themeChangeListener == null) {
            themeChangeListener = new AppConfig.ThemeChangeListener() {
                @Override
                public void onThemeChanged() {
                    refreshThemeUi();
                }
            };
        }
        hostManager.addThemeChangeListener(themeChangeListener);
        if (deviceHelper != null && deviceHelper.isStarted()) {
            if (connector instanceof HostSession) {
                deviceHelper.setSession(connector);
            }
        }
        if (AppStorage.isNotifyEnabled(Application.getInstance())) {
            String name = deviceInfo.getParameter("name") != null ? deviceInfo.getParameter("name") : deviceInfo.getName();
            DebugInfo info = new DebugInfo("[Success]" + "Connect Info", "Connected to " + name);
            DebugHistory.saveAndShow(Application.getInstance(), info, NotificationHelper.NotificationId.NOTIFICATION_EZCAST_CONNECTIVITY);
        }
    }

    /**
     * During the wizard, an error drops the device, reconnects the demo device and cancels setup.
     * Otherwise it is logged when notifications are enabled and handled as a disconnect.
     */
    @Override
    public void onError(RemoteDevice rd, final Exception error) {
        if (deviceHelper != null && deviceHelper.isStarted()) {
            Logger.log(TAG, "isGuideing, ignore remoteDeviceErrorOccurs");
            MediaPlayerManager.getInstance().getSession().removeDisplayListener(this);
            disconnectCurrentDevice();
            connectDemoDevice();
            deviceHelper.cancelSetup();
            return;
        }
        if (!isFinishing() && AppStorage.isNotifyEnabled(Application.getInstance())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugInfo info = new DebugInfo("[Error]" + "remote device error", error.getCause() + " msg:" + error.getMessage());
                    DebugHistory.saveAndShow(Application.getInstance(), info, NotificationHelper.NotificationId.NOTIFICATION_EZCAST_CONNECTIVITY);
                }
            });
        }
        onDeviceDisconnected();
    }

    @Override
    public void onConnected(RemoteDevice rd) {
    }

    /**
     * A non-empty theme URL downloads theme data. An empty one resets hostManager's config and
     * clears the theme cache. After that, the OTA config is requested.
     */
    @Override
    public void onServiceUpdated() {
        HostControlGateway gateway = HostControlGateway.getInstance();
        if (gateway != null) {
            String themeUrl = gateway.getThemeUrl();
            if (!themeUrl.isEmpty()) {
                updateThemeData(themeUrl);
            } else {
                hostManager.resetConfig();
                ThemeManager.clearThemeCache(this);
            }
            loadFwOtaUrl(gateway);
            // the description read, a receiver's Bluetooth device gets the phone's audio adapter ready
            MediaPlayerManager.getInstance().getPlayer().sendBluetoothCapability();
        }
    }

    /**
     * Downloads the theme JSON on the thread pool; ThemeDataCallback receives the result.
     */
    private void updateThemeData(String url) {
        HttpTask task = new HttpTask();
        Logger.log(TAG, "start updateThemeData");
        task.setCallback(new ThemeDataCallback(this));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
    }

    /**
     * When a passcode is needed and the service doesn't support remote, it shows the passcode
     * dialog carrying the service bit; onPasscodeEntered starts casting on a match.
     */
    private void startCastingWithPasscode(boolean supportRemote) {
        if (needPasscode() && !supportRemote) {
            Bundle bundle = new Bundle();
            bundle.putInt("iezvu.ezcast.passcode.extra.servicebit", currentServiceBit);
            PasscodeDialogFragment passcodeDialogFragment = PasscodeDialogFragment.newInstance();
            passcodeDialogFragment.setCallback(this, bundle);
            passcodeDialogFragment.show(getSupportFragmentManager(), passcodeTag);
        } else {
            startCasting();
        }
    }

    /**
     * SETTINGS and MIRACAST show progress for 3 s, then add the cast listener back. They resume
     * the remote control in host mode, return to EZ_CAST and pop the back stack. In MIRACAST the
     * fragment may handle back itself first, and an active Miracast opens the exit dialog instead.
     */
    @Override
    public void onBackPressed() {

        // let the setup wizard handle back first
        if (deviceHelper != null && deviceHelper.onBackPressed()) return;

        switch (currentFunction) {
            case DLNA:
            case EZ_AIR:
            case EZ_CAST:
            case UNKNOWN:
            case MAIN:
            case AIR_SETUP:
            case WIFIAP_3G4G:
                super.onBackPressed();
                break;
            case SETTINGS:
                runWithProgress(3000, new CompletionCallback() {
                    @Override
                    public void onDone() {
                        MediaPlayerManager.getInstance().getSession().addEzcastListener(IEzVuActivity.this);
                    }
                });
                if (MediaPlayerManager.getInstance().getSession().getRemoteControl() != null && isHostMode()) {
                    MediaPlayerManager.getInstance().getSession().getRemoteControl().resume();
                }

                currentFunction = RemoteDevice.DeviceFunction.EZ_CAST;

                handleBackStack();
                break;
            case MIRACAST:
                runWithProgress(3000, new CompletionCallback() {
                    @Override
                    public void onDone() {
                        MediaPlayerManager.getInstance().getSession().addEzcastListener(IEzVuActivity.this);

                        // restart mirror if it was running before switching to miracast
                        if (mirrorWasRunning) {
                            mirrorWasRunning = false;
                            startMirrorInit();
                        }
                    }
                });
                currentService.findFragment(getFragmentManager());
                if (currentService != null && currentService instanceof EzMirrorService) {
                    MiracastFragment miracastFragment = (MiracastFragment) (currentService.findFragment(getFragmentManager()));
                    if (miracastFragment.onBackPressed()) {
                        break;
                    }
                    if (miracastFragment.isMiracastOn(getSharedPreferences(MiracastFragment.class.toString(), MODE_PRIVATE))) {
                        showExitDialog();
                        break;
                    }
                }
                if (MediaPlayerManager.getInstance().getSession().getRemoteControl() != null && isHostMode()) {
                    MediaPlayerManager.getInstance().getSession().getRemoteControl().resume();
                }

                currentFunction = RemoteDevice.DeviceFunction.EZ_CAST;
                handleBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * OK disconnects, resets the state and finishes the activity; search opens the device list.
     */
    private void showExitDialog() {
        final ExitDeviceDialog dialog = new ExitDeviceDialog();
        dialog.setListener(new ExitDeviceDialog.ExitDeviceListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onOk() {
                disconnectCurrentDevice();
                setConnectState(0);
                finish();
            }

            @Override
            public void onSearch() {
                DeviceActivity.connectState = 1;
                showDeviceList(false);
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * A push payload whose alert.action has type link opens its data URI: mailto links start
     * without NEW_TASK, others with it. A malformed payload, or no activity to handle the link, is
     * printed. initViews is posted through a handler, so it runs after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceHelper.setListener(this);
        if (getIntent().getExtras() != null) {
            String payload = (String) getIntent().getExtras().get("payload");
            if (payload != null && !payload.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    JSONObject alert = jsonObject.getJSONObject("alert");
                    JSONObject action = alert.getJSONObject("action");
                    if (action.getString("type").compareToIgnoreCase("link") == 0) {
                        if (!action.getString("data").isEmpty()) {
                            Uri uri = Uri.parse(action.getString("data"));
                            if (uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("mailto")) {
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(i);
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        setContentView(R.layout.iezvu_main);
        initSdk();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                    initViews((Bundle) msg.obj);
                super.handleMessage(msg);
            }
        };
        notificationNewsHelper = new NotificationNewsHelper(this);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = savedInstanceState;
        handler.sendMessage(msg);
        EventBus.getDefault().register(this);

        adView = (AdView) findViewById(R.id.adView);
        // The banner starts hidden.
        hideAd();
    }

    /**
     * Unregisters from EventBus, tears down the connection and the tether receiver, and unbinds
     * the screen-cast service if it is still bound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        disconnectCurrentDevice();
        unregisterUsbTetherReceiver();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * EventBus delivers ServiceType events here. With the default thread mode, the handler runs on
     * the posting thread.
     */
    @Subscribe
    public void onEventMainThread(ServiceBitmask.ServiceType type) {
        Logger.log(TAG, "go to service :" + type);
        switchService(type);
    }

    private void updateTitle() {
        DeviceInfo deviceInfo = getCurrentDevice();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (deviceInfo instanceof DemoDeviceInfo) {
            toolbar.setTitle(R.string.title_no_device);
        } else {
            toolbar.setTitle("");
        }
    }


    /**
     * Asks the receiver for host control when the remote view applies and requests are enabled.
     * Otherwise it goes to the passcode check, treating the service as not supporting remote.
     */
    private void tryStartCasting() {
        if (connector != null && connector.shouldShowRemote() && AppSettings.isEnabled()) {
            requestHostControl();
            return;
        }
        startCastingWithPasscode(false);


    }

    /**
     * Stops capture and drops standby only when the service is bound.
     */
    private void stopScreenCastService() {
        if (screenCastService != null) {
            screenCastService.stopScreenCapture();
            MediaPlayerManager.getInstance().dismissStandby();
        }
    }

    private void applyTheme() {
        ThemeItem theme = ThemeManager2.findThemeById(ThemeManager2.getCurrentThemeId(this));
        mainContainer.setBackgroundResource(theme.getBackgroundRes());

    }


    private void updateAccountIconVisibility() {
        if (FeatureFlags.isAccountEnabled()) {
            accountIcon.setVisibility(View.VISIBLE);
            loggedOutIcon.setVisibility(View.GONE);
        } else {
            accountIcon.setVisibility(View.GONE);
            loggedOutIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void positionDidChange(DisplayApi api, int x, int y) {
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi api, int x, int y) {
    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi api) {
    }

    @Override
    public void roleDidChange(DisplayApi api, DisplayApi.Role role) {
    }

    /**
     * The projector ended casting, so state, streaming, session and standby are reset. When a
     * service other than AdvancedService is current, a non-cancelable notice appears after 700 ms
     * if the window has focus then. Host-control requests are turned back on.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi s) {
        connectionState = DeviceActivity.ConnectionState.DISCONNECTED;
        MediaPlayerManager.getInstance().stopStreaming(IEzVuActivity.this);
        MediaPlayerManager.getInstance().getSession().resetSession();
        MediaPlayerManager.getInstance().dismissStandby();
        if (!(currentService instanceof AdvancedService) && currentService != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasWindowFocus()) {
                        NonCancelableDialogFragment.newInstance(0, getString(R.string.message_casting_stopped_by_projector), android.R.drawable.ic_dialog_info)
                                .show(getFragmentManager(), "stoppedByProjectorAlert");
                    }
                }
            }, 700);
        }
        AppSettings.setEnabled(true);
    }

    /**
     * Registered listeners see every result first. Developer settings reopen for as long as USB
     * debugging is still off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener l : activityResultListeners) {
            l.onActivityResult(requestCode, resultCode, data);
        }
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        if (requestCode == UsbDebugHelper.REQUEST_DEV_SETTINGS && !UsbDebugHelper.isUsbDebugEnabled(this)) {
            try {
                UsbDebugHelper.openDevSettings(this);
            } catch (ActivityNotFoundException e) {
                Logger.log(TAG, "Can't launch DevelopSettings");
            }
        }
        // Result 3345678 carries a reason bitfield. With bit 2 set (reason 3, say), it
        // disconnects. Otherwise the session resets, and a changed device is set up again. A
        // missing extra defaults to 1, which takes the reset branch.
        if (resultCode == 3345678) {
            int reason = data.getIntExtra("disconnected reason", 1);
            if ((reason & 2)!= 0) {
                onDeviceDisconnected();
            } else {
                manager.getSession().resetSession();
                manager.dismissStandby();
                AppSettings.setEnabled(true);
                if (deviceInfo != MediaPlayerManager.getInstance().getDeviceInfo()) {
                    deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
                    setupConnection(deviceInfo);
                }

            }
        } else if (requestCode == 1001) {
            reconnectPending = true;
            connectWire();
        } else if (requestCode == 1002) {
            hideProgress();
            showDeviceList(false);
            connectDemoDevice();
        } else if (requestCode == 430) {
            showDeviceList(true);
        } else if (requestCode == 12331) {
            if (connector instanceof HostSession) {
                connector.loadServices(this, manager.getDeviceInfo());
            }

            if (resultCode == 10001) {
                DeviceInfo info = (DeviceInfo) data.getParcelableExtra("changed device info");
                DeviceInfo current = MediaPlayerManager.getInstance().getDeviceInfo();
                if (info.getName().equals(current.getName())) {
                    Logger.log(TAG, "already connect same device, update ui");
                    setupConnection(info);
                    if (currentService instanceof CameraService) {
                        manager.getSession().refreshDisplayOutput();
                    }

                } else {
                    onDeviceConnected(manager.getDeviceInfo());
                }
            } else if (resultCode == 10002) {
                ThemeItem item = (ThemeItem) data.getExtras().getParcelable("theme item");
                int oldTheme = ThemeManager2.getCurrentThemeId(this);
                if (oldTheme == item.getTitleRes()) {
                    Logger.log(TAG, "same theme , don't change");
                } else {
                    ThemeManager2.saveThemeTitle(this, item.getTitleRes());
                    Analytics.sendEvent("theme", "themetitle", getString(oldTheme));
                    applyTheme();
                    mainServiceAdapter.refreshAll();
                }
            } else if (currentService instanceof CameraService) {
                DevSettingsHelper.refresh(this);
                manager.getSession().refreshDisplayOutput();
            }

        } else if (requestCode == 4076) {
            if (resultCode == RESULT_OK) {
                getDeviceListFragment().fetchDeviceInfo(data.getStringExtra("qrcode.result.key"));
            }  else if (resultCode == 4) {
                closeDeviceList();
                DeviceActivity.connectState = 1;
                MediaPlayerManager.getInstance().getSession().removeDisplayListener(this);
                MediaPlayerManager.getInstance().getSession().removeEzcastListener(this);
                connectWire();
            }
        }
        // Any request that returns 30001 refreshes the account UI.
        if (resultCode == 30001) {
            updateAccountUi();
        }


    }

    /**
     * Two-column drawer grid over sideBarServices; tapping a cell closes the drawer and switches
     * service. It then reloads the device config, account UI, test label and toolbar, and replaces
     * the grid decoration.
     */
    private void setupSideBar() {

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        loadLeftBackground();

        sidebarRecycler.setLayoutManager(gridLayoutManager);
        sideBarAdapter = new SideBarAdapter(sideBarServices, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                drawerLayout.closeDrawer(navigationDrawer);
                switchService(sideBarServices.get(position));
            }
        });
        sidebarRecycler.setAdapter(sideBarAdapter);
        loadDeviceConfig(getCurrentDevice());
        updateAccountUi();
        updateTestModeVisibility();
        initToolbar();
        if (sideBarDecoration == null) {
            sideBarDecoration = new GridDecoration(this, 2);
        } else {
            // Removing the decoration before adding it again keeps a single one across rebuilds.
            sidebarRecycler.removeItemDecoration(sideBarDecoration);
        }
        sidebarRecycler.addItemDecoration(sideBarDecoration);
    }

    /**
     * The adapter gets its own copy of serviceList, but taps look up the type in serviceList
     * itself. Ad entries are logged with their position. Long-press dragging is turned off for
     * this list.
     */
    private void setupServiceList(final ArrayList<ServiceBitmask.ServiceType> serviceList) {
        loadMainBackground();
        serviceRecycler.setLayoutManager(new LinearLayoutManager(this));


        mainServiceAdapter = new MainServiceAdapter(serviceList, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ServiceBitmask.ServiceType type = serviceList.get(position);
                if (type == ServiceBitmask.ServiceType.SERVICE_AD_AUTOPLAY || type == ServiceBitmask.ServiceType.SERVICE_AD_HASHTAG || type == ServiceBitmask.ServiceType.SERVICE_AD_PLAYLIST || type == ServiceBitmask.ServiceType.SERVICE_AD_VOICECONTROL) {
                    Analytics.sendEvent("ad_portal", type.getServiceName(), String.valueOf(position));
                }
                switchService(type);
            }
        });

        if (mainDecoration == null) {
            mainDecoration = new DividerDecoration(this, LinearLayoutManager.VERTICAL);
            mainDecoration.setColor(Color.WHITE);

        } else {
            serviceRecycler.removeItemDecoration(mainDecoration);
        }

        serviceRecycler.addItemDecoration(mainDecoration);
        serviceRecycler.setAdapter(mainServiceAdapter);


        DragSwipeCallback callback = new DragSwipeCallback(mainServiceAdapter, false) {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(serviceRecycler);
    }

    /**
     * Applies only to the demo handler with a config. An entry stays when its value is bookmark,
     * or when app_functions has a key equal to the value; other entries are removed from the map
     * in place.
     */
    private void filterServices(HashMap<ServiceBitmask.ServiceType, String> serviceHashMap) {
        // Hide unused service in bookmarking type
        if (connector instanceof DemoHandler) {
            String json  = this.hostManager.getConfigJson();
            if (json != null) {
                try {
                    JSONObject root = new JSONObject(json);
                    JSONObject functions = root.getJSONObject("app_functions");
                    Iterator<Map.Entry<ServiceBitmask.ServiceType, String>> it = serviceHashMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<ServiceBitmask.ServiceType, String> item = it.next();
                        if (item.getValue().equals("bookmark") || functions.has(item.getValue())) {
                            continue;
                        }
                        it.remove();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Rebuilds all service lists from the connector's map; a null map disconnects and opens the
     * device list. Media types join the media group, several types never get their own entry, the
     * air mic needs a microphone, and a value of disable hides a type. Featured types go to the
     * drawer, the rest to the main list.
     */
    private void refreshServices() {
        DeviceInfo deviceInfo = getCurrentDevice();
        HashMap<ServiceBitmask.ServiceType, String> serviceHashMap = connector.getServices(deviceInfo);
        ServiceBitmask.ServiceType[] services = ServiceBitmask.getServices();
        sideBarServices.clear();
        sidebarServices.clear();
        mediaServices.clear();
        if (serviceHashMap == null) {
            disconnectDevice();
            showDeviceList(false);
            return;
        }
        filterServices(serviceHashMap);
        // Follows ServiceBitmask.getServices() order, which stays the order unless orderServices
        // finds a saved one.
        for (ServiceBitmask.ServiceType type : services) {
            if (serviceHashMap.containsKey(type)) {
                // media services are grouped under SERVICE_MEDIA
                if (type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_PHOTO.getServiceName()) || type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_VIDEO.getServiceName())
                        || type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_MUSIC.getServiceName())
                        || type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE.getServiceName()) || type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_MEDIA.getServiceName())) {
                    addMediaService(type);
                    continue;
                }
                if ((type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_SOCIAL.getServiceName())) && getCountry2().equalsIgnoreCase("CN")) {
                    continue;
                } else if (type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_EZMIRROR.getServiceName())) {
                    continue;
                } else if (type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_EZMIRACAST.getServiceName())) {
                    continue;
                } else if (type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_AIRMIC.getServiceName())) {
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                        // no microphone, don't support SERVICE_AIRMIC
                        continue;
                    }
                } else if (type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_MULTIROOM.getServiceName())) {
                    continue;
                } else if (type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_BOOKMARK.getServiceName())) {
                    continue;
                } else if (type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_AUDIO_IN.getServiceName())) {
                    continue;
                } else if (type.getServiceName().equals(ServiceBitmask.ServiceType.SERVICE_EZCHROMECAST.getServiceName())) {
                    continue;

                }
                String serviceValue = getServiceValue(type);
                if (serviceValue.compareTo("disable") == 0) {
                    //disable specific service by setting value as disable
                    continue;
                }
                if (type.isFeatured()) {
                    sideBarServices.add(type);
                } else {
                    sidebarServices.add(type);
                }
            }
        }
        boolean isEzChannelEnabled = isEzChannelEnabled(serviceHashMap);
        saveSupportEzChannel(isEzChannelEnabled);

        saveSupportSocial(serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_SOCIAL));

        //Save support bookmark in prefs
        boolean isSupportBookmark = isBookmarkEnabled(serviceHashMap);
        saveSupportBookmark(isSupportBookmark);

        //Save support AudioIn in prefs
        boolean isSupportAudioIn = isAudioInEnabled(serviceHashMap);
        saveSupportAudioIn(isSupportAudioIn);


        // The drawer is built before the main list is reordered and given an ad entry.
        setupSideBar();
        applyTheme();
        sidebarServices = orderServices(sidebarServices, serviceHashMap);
        if (serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_EZCHANNEL)) {
            addAdService();
        }
        mediaServiceAdapter = new MediaServiceAdapter(mediaServices);

        setupServiceList(sidebarServices);
        if (serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_USBMIRROR)) {
            updateUsbMirrorButton();
        }
        // For a wired PigeonDeviceInfo: with Play services and SERVICE_EZCHROMECAST it runs the
        // Wi-Fi check. Otherwise, when screencast is offered and isn't running, it starts.
        if (deviceInfo instanceof PigeonDeviceInfo) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_EZCHROMECAST)) {
                if (DeviceHelper.isWiredDevice(deviceInfo)) {
                    checkWifiThenCast();
                }
            } else if (DeviceHelper.isWiredDevice(deviceInfo) && screenCastService != null) {
                if (serviceHashMap.containsKey(ServiceBitmask.ServiceType.SERVICE_SCREENCAST)) {
                    updateScreenCastIcon(screenCastService.isMirroring());
                    if (!screenCastService.isMirroring()) {
                        switchService(ServiceBitmask.ServiceType.SERVICE_SCREENCAST);
                    }
                }

            }

        }

        dismissConnectingDialog();
        hideProgress();
        fetchNotificationCount();


    }

    /**
     * The share intent is read first for every mode. Mode 0 connects a generic item built from the
     * default demo info, 4 disconnects and starts a wired connection, and 1 connects the demo
     * device. Mode 2 builds an offline demo device and starts an OfflineSession with it.
     */
    private void handleIntentMode() {
        int modeMF = getModeSelection();
        webSharedIntent = (Intent) getIntent().getParcelableExtra("web shared bundle");
        if (modeMF == 0) {
            DeviceActivity.connectState = 1;
            connectItem(new GenericDeviceItem(DemoDeviceInfo.createDefault()));
        } else if (modeMF == 4) {
            MediaPlayerManager.getInstance().getSession().removeDisplayListener(this);
            disconnectCurrentDevice();
            connectWire();
        } else if (modeMF == 1) {
            connectDemoDevice();
        } else if (modeMF == 2) {
            DemoInfo demoInfo = new DemoInfo();
            demoInfo.setAddress(null);
            demoInfo.setName("EZCastOffline");
            demoInfo.setVendor("Offline");
            DemoDeviceInfo deviceInfo = new DemoDeviceInfo(demoInfo);
            MediaPlayerManager.getInstance().setDeviceInfo(deviceInfo);
            connector = new OfflineSession(this);

            connector.start2(this, deviceInfo);
            MediaPlayerManager.getInstance().setDeviceInfo(deviceInfo);
        }
    }

    /**
     * Defaults to 0 when the extra is absent.
     */
    private int getModeSelection() {
        return getIntent().getIntExtra("com.teltetix.iezvu.mode_selection", 0);
    }


    /**
     * Rows of the media dialog. Each row shows the config's title when there is a config, else the
     * bundled text.
     */
    private class MediaServiceAdapter extends RecyclerView.Adapter<MediaServiceAdapter.MediaServiceViewHolder>  {
        private ArrayList<ServiceBitmask.ServiceType> services;

        public MediaServiceAdapter(ArrayList<ServiceBitmask.ServiceType> services) {
            this.services = services;
        }

        @Override

        public MediaServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mediaServiceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_service_item, parent, false);
            return new MediaServiceViewHolder(mediaServiceView);
        }

        @Override
        public void onBindViewHolder(MediaServiceViewHolder holder, final int position) {
            final ServiceBitmask.ServiceType service = services.get(position);
            String json = hostManager.getConfigJson();
            if (json != null) {
                holder.name.setText(hostManager.getServiceTitle(json,service));
            } else {
                holder.name.setText(service.getTextRes());
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMediaDialog();
                    switchService(service);
                }
            });
        }


        @Override
        public int getItemCount() {
            return services.size();
        }

        public class MediaServiceViewHolder extends RecyclerView.ViewHolder {
            private final TextView name;
            public MediaServiceViewHolder(View itemView) {
                super(itemView);
                name =  (TextView) itemView.findViewById(R.id.tv_media_service_name);
            }
        }
    }

    /**
     * Drawer cells. The adapter shares the list it is given instead of copying it, so addItem and
     * removeItem change the caller's list too.
     */
    private class SideBarAdapter extends RecyclerView.Adapter<SideBarAdapter.SideBarViewHolder> {
        private ArrayList<ServiceBitmask.ServiceType> services;
        private final ItemClickListener listener;

        public SideBarAdapter(ArrayList<ServiceBitmask.ServiceType> services, ItemClickListener listener) {
            this.services = services;
            this.listener = listener;
        }

        /**
         * Adds the service only if it isn't already there, so it appears at most once.
         */
        public void addItem(ServiceBitmask.ServiceType service) {
            if (!services.contains(service)) {
                services.add(service);
                notifyDataSetChanged();
            }
        }

        @Override
        public SideBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View sideBarView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.side_bar_item, parent, false);
            return new SideBarViewHolder(sideBarView);
        }

        @Override
        public void onBindViewHolder(SideBarViewHolder holder, final int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
            final ServiceBitmask.ServiceType service = services.get(position);
            services.get(position).getServiceName().equalsIgnoreCase("ezcast");
            // Tag and ids let other methods find this cell: the tag for sign-out, the icon id as
            // the service bitmask, and the label id as its text resource.
            holder.itemView.setTag(service);
            holder.itemView.setVisibility(View.VISIBLE);
            holder.icon.setId(service.getBitmask());
            final int serviceName = service.getTextRes();
            holder.label.setId(serviceName);
            String json = hostManager.getConfigJson();
            if (json != null) {
                String baseUrl = EzCastUrls.getDeviceBaseUrl(getCurrentDevice());
                String serviceColor = hostManager.getServiceColor(json, service);
                int color = ColorUtils.parseColor(serviceColor);
                holder.itemView.setBackgroundColor(color);
                String serviceUrl = hostManager.getServiceIconUrl(json,service,baseUrl);
                if (!serviceUrl.isEmpty()) {
                    ImageLoaderHolder.getImageLoader(IEzVuActivity.this).displayImage(serviceUrl, holder.icon);
                } else {
                    holder.icon.setImageResource(service.getIconRes());
                }
                String serviceTitle = hostManager.getServiceTitle(json,service);
                holder.label.setText(serviceTitle);
            } else {
                holder.icon.setImageResource(service.getIconRes());
                // Without a config, pairs of cells alternate colors: positions 0–1 get mask 1, 2–3
                // mask 2, 4–5 mask 1 again, which colors whole rows of the two-column grid.
                if ((position % 4) < 2) {
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.side_bar_mask01));
                } else {
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.side_bar_mask02));
                }
                holder.label.setText(serviceName);
            }
        }

        @Override
        public int getItemCount() {
            return services.size();
        }

        public class SideBarViewHolder extends RecyclerView.ViewHolder{
            public ImageView icon;
            public TextView label;

            public SideBarViewHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.service_icon);
                label = (TextView) v.findViewById(R.id.service_name);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        public void removeItem(ServiceBitmask.ServiceType service) {
            if (services.contains(service)) {
                services.remove(service);
                notifyDataSetChanged();
            }
        }

        public void refreshItems() {
            notifyDataSetChanged();
        }

    }

    public interface ItemClickListener {

        void onItemClick(int position);
    }

    /**
     * Main list. It copies the given list, so swipes and moves change only its own copy, which
     * onItemClear saves as the service order.
     */
    private class MainServiceAdapter extends RecyclerView.Adapter<MainServiceAdapter.MainServiceViewHolder> implements ItemTouchListener{
        private ArrayList<ServiceBitmask.ServiceType> services = new ArrayList<ServiceBitmask.ServiceType>();
        private final ItemClickListener listener;
        public MainServiceAdapter(ArrayList<ServiceBitmask.ServiceType> services, ItemClickListener listener) {
            for (ServiceBitmask.ServiceType service : services) {
                this.services.add(service);
            }
            this.listener = listener;
        }

        @Override

        public MainServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_ad_service_item, parent, false);
                return new MainServiceViewHolder(adView);
            } else {
                View serviceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_service_item, parent, false);
                return new MainServiceViewHolder(serviceView);
            }
        }

        /**
         * Direct-launch services use the ad layout (type 2). The first row is type 0 and the rest
         * type 1, but onCreateViewHolder gives both the same layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (services.get(position).isDirectLaunch())
                return 2;
            return position == 0 ? 0 : 1;
        }

        /**
         * A swiped service leaves only this copy; the next onItemClear saves the shorter order.
         */
        @Override
        public void onItemSwiped(int position) {
            services.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMoved(int fromPosition, int toPosition) {
            Collections.swap(services, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Binds the row from the config when there is one, as the drawer does, and sets the same
         * tag and ids so other methods can find it.
         */
        @Override
        public void onBindViewHolder(MainServiceViewHolder holder, final int position) {
            final ServiceBitmask.ServiceType service = services.get(position);
            final String serviceName = services.get(position).getServiceName();
            holder.itemView.setTag(service);
            int visibility = View.VISIBLE;
            holder.itemView.setVisibility(visibility);
            holder.icon.setId(service.getBitmask());
            final int serviceName1 = service.getTextRes();
            holder.label.setId(serviceName1);
            String json = hostManager.getConfigJson();
            if (json != null) {
                String baseUrl = EzCastUrls.getDeviceBaseUrl(getCurrentDevice());
                String serviceColor = hostManager.getServiceColor(json, service);
                int color = ColorUtils.parseColor(serviceColor);
                holder.itemView.setBackgroundColor(color);
                String serviceUrl = hostManager.getServiceIconUrl(json,service,baseUrl);
                if (!serviceUrl.isEmpty()) {
                    ImageLoaderHolder.getImageLoader(IEzVuActivity.this).displayImage(serviceUrl, holder.icon);
                } else {
                    holder.icon.setImageResource(service.getIconRes());
                }
                String serviceTitle = hostManager.getServiceTitle(json,service);
                holder.label.setText(serviceTitle);
            } else {
                // Without a config, the default theme uses each service's own color and other
                // themes a transparent background. The board service shows its guest icon when the
                // settings name is guest.
                holder.itemView.setBackgroundColor(IEzVuActivity.this.isDefaultTheme()? getResources().getColor(service.getColor()) : Color.TRANSPARENT);

                holder.icon.setImageResource(service.getIconRes());
                holder.label.setText(services.get(position).getTextRes());
                //Use different ezboard icon for guest role
                if ((serviceName.equals(ServiceBitmask.ServiceType.SERVICE_EZBOARD.getServiceName())) && AppSettings.getName().equals("guest" )){
                    holder.icon.setImageResource(R.drawable.ezboard_guest_selector);
                }
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return services.size();
        }

        public class MainServiceViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder{
            public ImageView icon;
            public TextView label;

            public MainServiceViewHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.service_icon);
                label = (TextView) v.findViewById(R.id.service_name);
            }

            @Override
            public String toString() {
                return super.toString();
            }

            @Override
            public void onItemSelected() {

            }

            /**
             * Runs when a drag or swipe ends and saves the current order by name.
             */
            @Override
            public void onItemClear() {
                saveOrderedServices(services);
            }
        }

        public void refreshAll() {
            notifyDataSetChanged();
        }
    }

    /**
     * Saves the firmware in the public Downloads folder under the URL's last path segment. It
     * holds a partial wake lock from onPreExecute until onPostExecute and sends progress to
     * progressDialog.
     */
    private class FirmwareDownloadTask extends AsyncTask<String, Integer, String> {
        private PowerManager.WakeLock wakeLock;
        private File file;
        private Context context;
        private DownloadCallback callback;

        public FirmwareDownloadTask(Context context, DownloadCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        // Returns null on success or when cancelled, otherwise an error message.
        @Override
        protected String doInBackground(String... urls) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                String url = urls[0];
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.connect();
                // Any status other than 200 becomes the error message.
                if (connection.getResponseCode() != 200) {
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }
                int fileLength = connection.getContentLength();
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Example: a URL ending in /fw/image.bin is saved as image.bin.
                String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                file = new File(downloadDir, fileName);
                input = connection.getInputStream();
                output = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                long total = 0L;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += (long) count;
                    // Percent comes from bytes read; for example, 2048 of 4096 gives 50. An
                    // unknown length (-1) sends no updates, so the dialog stays indeterminate.
                    if (fileLength > 0) {
                        publishProgress((int) (100L * total / fileLength));
                    }
                    output.write(buffer, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        /**
         * Releases the wake lock and dismisses the dialog, then reports either the file or the
         * error message.
         */
        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            progressDialog.dismiss();
            if (result != null) {
                callback.onError(result);
            } else {
                callback.onSuccess(file);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock keeps the CPU running during the download while the screen may
            // turn off.
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FirmwareDownloadTask.class.getName());
            wakeLock.acquire();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
        }
    }

    public interface DownloadCallback {
        void onSuccess(File file);

        void onError(String message);
    }

    /**
     * Puts saved names first, keeping only those the device offers that are also in services, then
     * appends the remaining services in their given order. Example: saved [b, a] with services [a,
     * b, c] gives [b, a, c]. With no saved order, the input list is returned as is.
     */
    private ArrayList<ServiceBitmask.ServiceType> orderServices(ArrayList<ServiceBitmask.ServiceType> services, HashMap<ServiceBitmask.ServiceType, String> serviceHashMap) {

        List<String> orderedServices = loadOrderedServices();
        if (orderedServices.isEmpty()) {
            return services;
        } else {
            ArrayList<ServiceBitmask.ServiceType> result = new ArrayList<>();
            for (String serviceName : orderedServices) {
                ServiceBitmask.ServiceType service = findServiceByName(serviceHashMap, serviceName);
                if (service != null && services.contains(service)) {
                    result.add(service);
                }
            }
            //if some services missing in sort list, just append out.
            for (ServiceBitmask.ServiceType s: services) {
                if (!result.contains(s)) {
                    result.add(s);
                }
            }
            return result;
        }
    }

    /**
     * Searches only the device's map keys, so a saved name the device no longer offers gives null
     * and is dropped.
     */
    private ServiceBitmask.ServiceType findServiceByName(HashMap<ServiceBitmask.ServiceType, String> serviceHashMap, String serviceName) {
        for (ServiceBitmask.ServiceType type: serviceHashMap.keySet()) {
            if (type.getServiceName().equals(serviceName)) {
                return type;
            }
        }
        return null;
    }


    /**
     * Returns the device's value for the type. With no connector, or a null type, the answer is
     * enable.
     */
    private String getServiceValue(ServiceBitmask.ServiceType type) {

        if (connector != null) {
            HashMap<ServiceBitmask.ServiceType, String> serviceHashMap = connector.getServices(getCurrentDevice());
            if (type != null) {
                return serviceHashMap.get(type);
            }
        }

        return "enable";
    }

    /**
     * Adds the SERVICE_MEDIA entry to the main list once and the type to the media group once.
     */
    private void addMediaService(ServiceBitmask.ServiceType type) {

        if (!sidebarServices.contains(ServiceBitmask.ServiceType.SERVICE_MEDIA)) {
            sidebarServices.add(ServiceBitmask.ServiceType.SERVICE_MEDIA);
        }
        if (!mediaServices.contains(type)) {
            mediaServices.add(type);
        }

    }

    /**
     * With no connector nothing happens, not even recording the bit. Otherwise the bit becomes
     * current before the type's action runs. Special types act directly; other types get a plugin
     * that is created and launched, and then host control, the passcode check or casting follows.
     */
    private void switchService(ServiceBitmask.ServiceType type) {
        if (connector == null) {
            return;
        }
        int bitMask = currentServiceBit = type.getBitmask();
        switch (type) {
            case SERVICE_USBMIRROR:
                Analytics.sendEvent("ezcast", "function", "usb_mirror");
                enableUsbMirror();
                break;
            case SERVICE_SIGNOUT:
                signOut();
                break;
            case SERVICE_MEDIA:
                Analytics.sendEvent("ezcast", "function", "media");
                showMediaServiceDialog();
                break;
            case SERVICE_SCREENCAST:
                toggleScreenCasting();
                break;
            case SERVICE_FW_OTA:
                Analytics.sendEvent("ezcast", "function", "fw_ota");
                checkFwOta();
                break;
            case SERVICE_EZMIRACAST:
                Analytics.sendEvent("ezcast", "function", "ez_miracast");
                startEzMiracast();
                break;

            case SERVICE_EZMIRROR:
                Analytics.sendEvent("ezcast", "function", "mirror");
                MediaPlayerManager.getInstance().stopStreaming(this);
                MediaPlayerManager.getInstance().getSession().resetSession();
                AppSettings.setEnabled(true);
                if (MediaPlayerManager.getInstance().getSession().getRemoteControl() != null) {
                    MediaPlayerManager.getInstance().getSession().getRemoteControl().startMirror();
                }
                // Usage counters are kept per device class name.
                BuildVariant.incrementCount(getApplicationContext(), "teltetix.iezvu.ezmirrorUsedCount", connector.getDeviceClassName(getCurrentDevice()));
                stopScreenCastService();
                switchToMiracast();
                break;

            case SERVICE_SETTING:
                Analytics.sendEvent("ezcast", "function", "settings");
                MediaPlayerManager.getInstance().stopStreaming(this);
                MediaPlayerManager.getInstance().getSession().resetSession();
                AppSettings.setEnabled(true);
                MediaPlayerManager.getInstance().dismissStandby();
                if (MediaPlayerManager.getInstance().getSession().getRemoteControl() != null) {
                    MediaPlayerManager.getInstance().getSession().getRemoteControl().startSettings();
                }
                BuildVariant.incrementCount(getApplicationContext(), "teltetix.iezvu.settingsUsedCount", connector.getDeviceClassName(getCurrentDevice()));
                stopScreenCastService();
                switchToSettings(false);
                break;
            case SERVICE_DLNA:
                Analytics.sendEvent("ezcast", "function", "dlna");
                if (MediaPlayerManager.getInstance().getSession().getRemoteControl() != null) {
                    MediaPlayerManager.getInstance().getSession().getRemoteControl().stop();
                }
                BuildVariant.incrementCount(getApplicationContext(), "teltetix.iezvu.dlnaUsedCount", connector.getDeviceClassName(getCurrentDevice()));
                stopScreenCastService();
                MediaPlayerManager.getInstance().getSession().resetPlayback();
                showDlnaList();
                break;
            case SERVICE_WIFIAP:
                Analytics.sendEvent("ezcast", "function", "3g4g");
                showWifiApDialog();
                break;

            // The social service does nothing here.
            case SERVICE_SOCIAL:
                break;

            default:
                if (type == ServiceBitmask.ServiceType.SERVICE_EZCHANNEL) {
                    AppStorage.saveEzChannelTime(this, new Date().getTime());
                }

                // Air setup on the demo device shows the hint dialog and creates no service.
                if (type == ServiceBitmask.ServiceType.SERVICE_AIR_SETUP && getCurrentDevice() instanceof DemoDeviceInfo) {
                    showSettingHintDialog();
                    return;
                }
                Analytics.sendEvent("ezcast", "function", type.getServiceName());
                currentService = ServiceFactory.create(ServiceBitmask.forBitmask(bitMask).getActivityClass());

                currentService.launch(this, connector.getDeviceClassName(getCurrentDevice()));
                // Host control is requested when the remote view applies, requests are enabled and
                // the service needs no auth; onRequestStreamAnswer then starts casting on allow.
                if (connector.shouldShowRemote() && AppSettings.isEnabled() && !currentService.requiresAuth()) {
                    requestHostControl();
                    return;
                }
                // casting starts once the passcode is accepted
                startCastingWithPasscode(currentService.supportsRemote());
                break;
        }
    }

    /**
     * Debug mode selects the test server, otherwise the production one.
     */
    private String getServerUrl() {
        String server = null;
        if (isDebugMode() ) {
            server = "http://test.server.example";
        } else {
            server = "https://www.server.example";
        }

        return server;
    }

    /**
     * Opens the account editor with request code 20003; the account UI refreshes when a result of
     * 30001 comes back.
     */
    private void editAccount() {
        Analytics.sendEvent("ezcast", "function", "editaccount");
        Intent intent;
        intent = new Intent(this, AccountEditActivity.class);
        startActivityForResult(intent, 20003);
    }

    /**
     * Compares the current text with the version name to decide which one to show next, so each
     * call flips between the two.
     */
    private void toggleVersionText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getAppTitle().equals(versionText.getText())) {
                    versionText.setText(DebugHistory.getUniqueId(getApplicationContext()));
                } else {
                    versionText.setText(getAppTitle());
                }
            }
        });
    }

}
