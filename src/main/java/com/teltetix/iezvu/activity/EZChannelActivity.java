/*
 * Runs the channel screen: it picks a cast device, connects to it, and shows the channel web page
 * in a WebViewerFragment, adding a remote-control fragment for some device types. On create it
 * prepares the SDK, reads notification data from the launching intent, then searches for the last
 * connected device. A found device goes to selectDevice, and a failed search opens the device
 * list; dismissing that list opens the web viewer against a demo device. selectDevice records the
 * device and passes it to connectDevice, which picks fragments and a display connection by device
 * class. notifyData from the intent shapes the web viewer's start URL.
 */
package com.teltetix.iezvu.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.ezdisplay.view.SketchView;
import com.teltetix.iezvu.RemoteEZChannelFragment;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.demo.DemoInfo;
import devicelist.DeviceListDialog;
import devicefilter.CollectorStateOff;
import devicefilter.CollectorStateScan;
import com.teltetix.iezvu.devicelist.item.DeviceItem;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;
import com.teltetix.ezdisplay.utils.AppUtils;
import com.teltetix.iezvu.helper.DeviceHelper;
import com.teltetix.iezvu.helper.LastConnectDeviceHelper;
import com.teltetix.iezvu.helper.UrlParamHelper;
import com.teltetix.iezvu.callback.ActivityCallback;
import devicelist.DeviceListDialog.DeviceSelectionListener;
import com.teltetix.iezvu.url.event.EventRouter;
import com.teltetix.iezvu.sdk.SdkInitCallback;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;
import app.common.EzCastUrls;
import com.teltetix.iezvu.config.SystemInfo;
import app.util.AppInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EZChannelActivity extends DeviceActivity implements DeviceSelectionListener,
        ActivityCallback, SketchFragment.SketchVisibilityListener {
    /**
     * Recreated on every showDeviceList call. dismissDeviceList and onDeviceSelected dismiss the
     * instance shown last, so they assume the list has been shown at least once.
     */
    private DeviceListDialog deviceListFragment;

    /**
     * Set in onCreate; showProgress and hideProgress both depend on it and on progressAnimation.
     */
    private View progressView;

    private AnimationDrawable progressAnimation;

    /**
     * Last device passed to selectDevice; reported again when Back pops a fragment.
     */
    private DeviceInfo currentDevice;

    /**
     * JSON text taken from the launching intent by parseIntent. When present, it sets the path,
     * state and fragment of the web viewer's start URL.
     */
    private String notifyData;

    /**
     * Display session opened by connectDisplay for AirPlay devices and disconnected in onDestroy.
     */
    private DisplayApi displayApi;

    /**
     * Set in onDestroy so that a late showWebViewer call returns without starting a fragment
     * transaction.
     */
    private boolean destroyed = false;

    @Override
    public TextView getSsidView() {
        return (TextView) findViewById(R.id.device_ssid);
    }

    @Override
    protected void onDisplayReset() {

    }

    /** Puts this screen's own toolbar back as the action bar (the device list sets its own). */
    @Override
    protected void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void dismissDeviceList() {
        deviceListFragment.dismiss();
    }

    @Override
    public boolean handleScheme(String scheme) {
        // EventRouter parses the scheme string itself; its result tells the caller whether the
        // scheme was handled.
        EventRouter schemeHandler = new EventRouter(scheme);
        return schemeHandler.handle(this);
    }

    @Override
    public void onDeviceSelected(DeviceItem item) {
        // The list is closed before connecting so the progress animation is visible during the
        // attempt.
        deviceListFragment.dismiss();
        showProgress();
        item.connect(this, new DeviceItem.DeviceListener() {
            @Override
            public void onError(ScanResultDeviceItem.ConnectError status) {
                switch (status) {
                    // For this error the activity returns result code 422956 to its caller and
                    // closes instead of offering the list again.
                    case WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER:
                        setResult(422956);
                        finish();
                        break;
                    case WIFI_PASSWORD_ERROR:
                    case DIALOG_CANCELLED:
                    case SEARCH_TIME_OUT:
                        // Recoverable failures: progress is cleared and the device list is shown
                        // again so the user can pick another device.
                        hideProgress();
                        showDeviceList(false);
                        break;
                }
            }

            public void onDeviceReady(DeviceInfo device) {
                // A ready device takes the same path as one found by the last-device search.
                selectDevice(device);
            }
        });
    }

    @Override
    public void showDeviceList(boolean userInitiated) {
        // No dialog is shown while the activity is finishing.
        if (!isFinishing()) {
            deviceListFragment = new DeviceListDialog();
            deviceListFragment.addFilter(this, new CollectorStateOff());
            deviceListFragment.addFilter(this, new CollectorStateScan());
            deviceListFragment.setDismissListener(new DeviceListDialog.DeviceListDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing the list without a selection falls back to the web viewer with no
                    // device, which showWebViewer replaces with a demo device.
                    deviceListFragment.dismiss();
                    openDefaultWebViewer();
                }
            });
            // The tag is the class's toString text, "class devicelist.DeviceListDialog".
            deviceListFragment.show(getSupportFragmentManager(), DeviceListDialog.class.toString());
        }
    }

    public void hideProgress() {
        // INVISIBLE keeps the view's layout space, unlike GONE, and stopping the animation halts
        // its frame updates.
        progressView.setVisibility(View.INVISIBLE);
        progressAnimation.stop();
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        progressAnimation.start();
    }

    @Override
    public void onBackPressed() {
        // The web viewer gets the first chance to consume Back. Only when it declines, or is
        // absent, is the fragment back stack popped.
        Fragment f = getFragmentManager().findFragmentByTag(WebViewerFragment.class.toString());
        boolean backPressHandled = false;
        if (f != null && f instanceof BackPressHandler) {
            backPressHandled = ((BackPressHandler) f).onBackPressed();
        }
        if (!backPressHandled) {
            // popBackStackImmediate returns false when nothing was popped, so the default Back
            // closes the activity. When a fragment was popped, the current device is reported
            // again.
            if (!getFragmentManager().popBackStackImmediate())
                super.onBackPressed();
            else
                onDeviceReady(currentDevice, new MediaPlayerManager.EmptyCallback() {
                });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the process-wide SDK if one exists, otherwise creates one from the key and secret
        // in resources; init runs only when the SDK is not yet initialized.
        EzCastSdk sdk = EzCastSdk.getSharedSdk();
        if (sdk == null)
            sdk = new EzCastSdk(getApplicationContext(), getResources().getString(R.string.amsdk_key), getResources().getString(R.string.amsdk_secret));
        if (!sdk.isInitialized()) {
            SdkInitCallback initCallback = new SdkInitCallback();
            sdk.init(null, initCallback);
        }

        destroyed = false;

        // The layout and progress views must be ready before loadLastDevice, because it calls
        // showProgress right away and may call showDeviceList.
        setContentView(R.layout.ezchannel_activity);
        progressView = findViewById(R.id.progress_view);
        progressAnimation = (AnimationDrawable) findViewById(R.id.progressImage).getBackground();


        loadLastDevice();

        MediaPlayerManager.getInstance().init(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Set first so that any showWebViewer reached during teardown returns early.
        destroyed = true;
        // The media player is unregistered, stopped and released in that order, and then the
        // display session is disconnected and cleared.
        MediaPlayerManager.getInstance().unregister(this);
        MediaPlayerManager.getInstance().stop();
        MediaPlayerManager.getInstance().release();
        if (displayApi != null) {
            displayApi.disconnect();
            displayApi = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean isDemoMode() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback pauses whenever the screen stops being visible, not only on destroy.
        MediaPlayerManager.getInstance().pause();
    }

    private void selectDevice( final DeviceInfo chosenDevice)
    {
        // The media player gets the device before the device state is reset. Connecting is skipped
        // if the activity is already finishing.
        MediaPlayerManager.getInstance().setDevice(chosenDevice);
        currentDevice = chosenDevice;
        hideProgress();
        initDeviceState();
        if (!isFinishing())
            connectDevice(chosenDevice);
    }


    private void connectDisplay(DisplayApi.DisplayListener displayListener, ConnectionManager connectionManager, DeviceInfo deviceInfo) {
        // The built session is stored in the displayApi field so onDestroy can disconnect it;
        // connect is called only when the builder returned a session.
        displayApi = (DisplayApi) new DisplayApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
                .setDisplayListener(displayListener)
                .setConnectionManager(connectionManager).build();
        if (displayApi != null) {
            displayApi.connect();
        }
    }
    private void onDeviceReady(DeviceInfo chosenDevice, MediaPlayerManager.EmptyCallback emptyCallback)
    {
    }

    /**
     * The device reaches RemoteEZChannelFragment as a Parcelable argument. The transaction is not
     * added to the back stack, so Back does not pop this fragment.
     */
    private void showRemoteFragment(DeviceInfo deviceInfo) {
        Fragment remoteFragment = new RemoteEZChannelFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("com.teltetix.iezvu.ezchannel.device_bundle_key", deviceInfo);
        remoteFragment.setArguments(arg);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ezchannel_remote_place, remoteFragment, RemoteEZChannelFragment.class.toString());
        ft.commit();
    }

    private void loadLastDevice() {
        // The intent is parsed first so that notifyData is ready before any web viewer is built.
        // With no intent, the device list is shown and no search runs.
        Intent intent = getIntent();
        if (intent != null) {
            parseIntent(intent);
        } else {
            showDeviceList(false);
            return;
        }

        LastConnectDeviceHelper helper = new LastConnectDeviceHelper(this);
        helper.setConnectionListener(new DeviceHelper.ConnectionListener() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                hideProgress();
                selectDevice(deviceInfo);
            }

            @Override
            public int getState() {
                return 0;
            }

            @Override
            public void onConnectFailed(int errorCode) {
                // A failed search clears progress and lets the user choose a device by hand.
                hideProgress();
                showDeviceList(false);
            }
        });

        // Progress is shown before the search starts and is hidden by either callback.
        showProgress();
        helper.search();
    }

    private boolean isOutsideChina() {
        // Compares the default locale's country code with "CN", ignoring case; an empty country
        // code counts as outside.
        return !Locale.getDefault().getCountry().equalsIgnoreCase("CN");
    }

    private void showWebViewer(Bundle extras, DeviceInfo deviceInfo) {
        // Returns before touching the fragment manager once onDestroy has run.
        if (destroyed) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An existing viewer, found by its class-name tag, is reattached as it is. The extras and
        // deviceInfo passed in are only used when a new viewer is built.
        WebViewerFragment webViewerFragment = (WebViewerFragment)fm.findFragmentByTag(WebViewerFragment.class.toString());

        if (webViewerFragment == null) {
            webViewerFragment = new WebViewerFragment();

            // Without a chosen device, the viewer runs against a demo device
            if (deviceInfo == null) {
                DemoInfo demoInfo = new DemoInfo();
                demoInfo.setAddress(null);
                demoInfo.setName("EZCastDemo");
                demoInfo.setVendor("Demo");
                DemoDeviceInfo demoDeviceInfo = new DemoDeviceInfo(demoInfo);
                demoDeviceInfo.setEnabled(false);
                deviceInfo = demoDeviceInfo;
            }

            // Keys under which the viewer reads its device, category and display options; the
            // stand-by and exit images both use the same raw resource.
            extras.putParcelable("com.teltetix.WifiDisplayFragment.device_info", deviceInfo);
            extras.putString("com.teltetix.MediaPlayerWindow.category", "ezchannel");
            extras.putBoolean("serverinfo", true);
            extras.putBoolean("com.teltetix.iezvu.urldivertinfoclass.save_web_video", true);

            extras.putBoolean("com.teltetix.remote.WifiDisplayFragment.wantsStandByImage", false);
            extras.putBoolean("com.teltetix.remote.WifiDisplayFragment.wants_display", false);
            extras.putInt("com.teltetix.remote.WifiDisplayFragment.standByImageResID", getStandByImageResId());
            extras.putInt("com.teltetix.remote.WifiDisplayFragment.exitImageResID", getStandByImageResId());

            // The query values come from the device, country, login token, app and OS, and the
            // leading "?&" starts the query with an empty parameter. Locale.toString can contain
            // '#' before a script, as in "zh_TW_#Hant", which would otherwise start the URL
            // fragment, so it is written as %23. The checksum is the MD5 hex digest of the device
            // id followed by a tab and "bind".
            String urlArgs = String.format("?&ac=%s&al=%s&tt=%s&da=%s&aa=%s&av=%s&af=ezchannel&os=android%s&app=%s&l=%s&checksum=%s&login_redirect_url=%s",
                    EzCastUrls.getEncodedDeviceName(deviceInfo)
                    , Locale.getDefault().getCountry(),
                    EZChannelLogin.getToken(this)
                    , EzCastUrls.getDeviceId(deviceInfo)
                    , AppInfo.getDeviceId(this)
                    , AppUtils.getAppVersionName(this), SystemInfo.getOsVersionQuery()
                    , EzCastUrls.getAppId(this)
                    , Locale.getDefault().toString().replace("#", "%23")
                    , EzCastUrls.md5Hex(EzCastUrls.getDeviceId(deviceInfo) + "\tbind")
                    , UrlParamHelper.getLoginRedirectUrl());

            String defaultURL = null;
            // For example, notifyData {"path":"news","state":"a b","fragment":"top"} gives channel
            // URL + "/news" + urlArgs + "&state=a+b" + "#top", because URLEncoder turns the space
            // into "+". A missing key contributes nothing.
            if (notifyData != null && !notifyData.isEmpty()) {
                try {

                    JSONObject jsonObject = new JSONObject(notifyData);
                    String fragment = "";
                    String fragmentID = "";
                    String statusURL = "";
                    String state = "";
                    if (jsonObject.has("fragment")) {
                        fragmentID = jsonObject.getString("fragment");
                        fragment = "#" + fragmentID;
                    }

                    if (jsonObject.has("state")) {
                        state = "&state=" + URLEncoder.encode(jsonObject.getString("state"), "utf-8");
                    }

                    if (jsonObject.has("path")) {
                        statusURL = jsonObject.getString("path");
                        // Adds the missing leading slash so the path joins the channel URL. An
                        // empty path stays empty, so no slash comes before the query.
                        if (!statusURL.isEmpty() && !statusURL.startsWith("/")) {
                            statusURL = "/" + statusURL;
                        }
                    }

                    defaultURL = EzCastUrls.getChannelUrl(this) + statusURL + urlArgs + state + fragment;

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                }

                // If parsing or encoding failed, defaultURL is still null, and the plain channel
                // URL with "/" before the query is used, the same as when there is no notifyData.
                if (defaultURL == null) {
                    defaultURL = EzCastUrls.getChannelUrl(this) + "/" + urlArgs;
                }
            } else {
                defaultURL = EzCastUrls.getChannelUrl(this) + "/" + urlArgs;

            }
            extras.putString("default_url", defaultURL);

            webViewerFragment.setArguments(extras);
            // The activity receives the viewer's callbacks and its sketch visibility changes.
            webViewerFragment.setActivityCallback(this);
            webViewerFragment.setVisibilityListener(this);

            ft.add(R.id.webview_place, webViewerFragment, WebViewerFragment.class.toString());
        } else {
            ft.attach(webViewerFragment);
        }
        ft.commit();
    }

    private void openDefaultWebViewer() {
        openWebViewer(null);
    }

    private void openWebViewer(DeviceInfo deviceInfo) {
        Bundle extras = new Bundle();
        // When the country code is CN, the viewer is told not to want the facebook tag; elsewhere
        // the key is left unset.
        if (!isOutsideChina()) {
            extras.putBoolean("wants_facebook_tag", false);
        }

        showWebViewer(extras, deviceInfo);
    }

    /**
     * Fixed capability answers for this screen: device switching, the device picker, connecting on
     * select and the remote are allowed.
     */
    @Override
    public boolean canSwitchDevice() {
        return true;
    }

    @Override
    public boolean canShowDevicePicker() {
        return true;
    }

    @Override
    public boolean connectsOnSelect() {
        return true;
    }

    @Override
    public boolean canShowRemote() {
        return true;
    }

    @Override
    public boolean isRemoteOnly() {
        // Follows isDemoMode, which this class answers with false, so remote-only is off here.
        return isDemoMode();
    }

    @Override
    public boolean showsSketchTools() {
        return false;
    }

    @Override
    public boolean isSketchEnabled() {
        return true;
    }

    @Override
    public boolean wantsMirroring() {
        return false;
    }

    @Override
    public boolean wantsWebContent() {
        return true;
    }

    @Override
    public boolean wantsStandByImage() {
        return false;
    }

    @Override
    public boolean wantsDeviceStatus() {
        return true;
    }

    @Override
    public void onSketchHidden() {

    }

    @Override
    public void onSketchShown(SketchView sketchView) {

    }

    @Override
    public TextView getDeviceNameView() {
        return (TextView) findViewById(R.id.device_name);
    }

	/**
	 * The same raw resource serves as both the stand-by image and the exit image in showWebViewer.
	 */
	private int getStandByImageResId() {
		return R.raw.ezcast_startstreaming;
	}

    private void connectDevice(DeviceInfo deviceInfo) {
        // Pigeon devices get the web viewer plus the remote fragment, and AndroidRx devices only
        // the web viewer. Every other device goes through onDeviceReady, and of those only AirPlay
        // devices also get the web viewer and a display session.
        if (deviceInfo instanceof PigeonDeviceInfo) {
            openWebViewer(deviceInfo);
            showRemoteFragment(deviceInfo);
        } else if (deviceInfo instanceof AndroidRxInfo) {
            openWebViewer(deviceInfo);
        } else {
            onDeviceReady(deviceInfo, new MediaPlayerManager.EmptyCallback() {
            });
            if (deviceInfo instanceof AirPlayDeviceInfo) {
                openWebViewer(deviceInfo);
                connectDisplay(new DisplayApi.DisplayListener() {
                                   @Override
                                   public void remoteRequestToDisconnect(DisplayApi displayApi) {
                                       // On a remote disconnect request, the session passed to the
                                       // listener is disconnected; the displayApi field is not
                                       // cleared here.
                                       if (displayApi != null) {
                                           displayApi.disconnect();
                                       }
                                   }

                                   @Override
                                   public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {

                                   }

                                   @Override
                                   public void remoteRequestToStartDisplaying(DisplayApi displayApi, int i, int i1) {

                                   }

                                   @Override
                                   public void remoteRequestToStopDisplaying(DisplayApi displayApi) {

                                   }

                                   @Override
                                   public void positionDidChange(DisplayApi displayApi, int i, int i1) {

                                   }
                               }, new ConnectionManager() {
                                   @Override
                                   public void onConnectionFailed(Api api, Exception e) {
                                       // A failed connection disconnects the API and closes the
                                       // activity; with a null api nothing happens.
                                       if (api != null) {
                                           api.disconnect();
                                           finish();
                                       }
                                   }
                               }, deviceInfo);
            }
        }
    }

    private void parseIntent(Intent intent) {
        // Only VIEW links whose path is exactly "/open/ezchannel/" are read. Each query parameter
        // becomes a string entry in notifyData, so ?path=news&state=x gives an object with path
        // "news" and state "x". getQueryParameter returns the first value of a repeated key.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String url = intent.getDataString();
            Uri uri = Uri.parse(url);
            String url_fragment = uri.getFragment();

            String url_authority = uri.getAuthority();

            String url_query = uri.getQuery();

            String url_host = uri.getHost();

            String url_path = uri.getPath();

            String scheme = uri.getScheme();

            Set<String> propertyKeys = uri.getQueryParameterNames();
            if ("/open/ezchannel/".equals(url_path)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    for (String key : propertyKeys) {
                        jsonObject.put(key, uri.getQueryParameter(key));
                    }
                    notifyData = jsonObject.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            String notifyDataTemp = intent.getStringExtra("ezchannel.notify.intent.data.key");
            // A missing extra leaves any earlier notifyData in place.
            if (notifyDataTemp != null) {
                notifyData = notifyDataTemp;
            }
        }
    }

}
