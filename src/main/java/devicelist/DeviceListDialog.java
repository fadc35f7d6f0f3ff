/*
 * Shows a full-screen dialog fragment that lists devices found by a DeviceItemCollector and passes
 * the user's choice to a DeviceSelectionListener. In onAttach the collector gets an AirViewService
 * source and a DeviceEventListener that feeds every add and remove into the inner
 * DeviceListAdapter. The Wi-Fi switch row can add a WifiResultManager source after location
 * checks. onResume installs filters, resets the adapter and starts the collector, while onPause
 * stops it and cancels any delayed restart. The adapter's item list and its connectedCount are the
 * shared state: together they decide where the Wi-Fi separator row sits and how list positions map
 * to items.
 */
package devicelist;

import app.auth.AppConfig;
import app.auth.PermissionDialogUtil;
import app.analytics.Analytics;
import devicefilter.CollectorStateOff;
import devicefilter.CollectorStateOn;
import devicefilter.CollectorStateScan;
import devicefilter.DeviceCollectorListener;
import discovery.DeviceEventListener;
import app.common.DeviceHelperFactory;
import app.common.DevicePrefs;
import app.common.DialogUtils;
import app.common.EzCastUrls;
import app.common.LastDevicePrefs;
import app.common.NetworkChecker;
import com.teltetix.iezvu.config.FeatureFlags;
import app.control.DontShowAgainDialog;
import app.control.MediaPlayerManager;
import app.util2.ImageLoaderHolder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;
import com.teltetix.iezvu.bluetooth.BluetoothSearchActivity;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.devicelist.ConnectGuideActivity;
import com.teltetix.iezvu.devicelist.CustomSwitch;
import com.teltetix.iezvu.devicelist.DeviceItemCollector;
import com.teltetix.iezvu.devicelist.WifiResultManager;
import com.teltetix.iezvu.devicelist.item.DeviceItem;
import com.teltetix.iezvu.devicelist.item.AirMicService;
import com.teltetix.iezvu.devicelist.item.EzCastDeviceItem;
import com.teltetix.iezvu.devicelist.item.GenericDeviceItem;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;
import com.teltetix.iezvu.helper.DeviceHelper;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;
import com.teltetix.iezvu.view.DragAbleFloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.whitebyte.wifihotspotutils.WifiApManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DeviceSelectionListener must be present before the user can close or pick anything, because
 * notifyClose and the item click handler call it without a null check. It comes either from the
 * host activity in onAttach or from setDeviceListener.
 */
public class DeviceListDialog extends DialogFragment {
    /**
     * Request code passed with the location permission request from onSearchClicked and checked in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 901;
    /**
     * Request code for the system location settings screen opened from the Wi-Fi switch row, and
     * matched in onActivityResult.
     */
    private static final int WIFI_AP_ACITIVITY_REQUEST_CODE = 575;

    /**
     * onDeviceSelected is reached from a row tap, from an auto-select match in connectIfSelected,
     * and from fetchDeviceInfo. onClose is reached from the back key, both toolbar close actions
     * and the init error dialog.
     */
    public interface DeviceSelectionListener {
        void onDeviceSelected(DeviceItem deviceItem);
        void onClose();
    }

    /**
     * Wired to the QR button only in the non-pro edition, and only when a listener is set. This
     * class always passes true.
     */
    public interface QrGuideListener {
        void onGuideRequested(boolean fromConnectionFailure);
    }

    /**
     * Receives the raw text of the code field; nothing is validated here.
     */
    public interface MiracodeListener {
        void onMiracodeSubmit(String code);
    }

    /**
     * Work item for runDelayed; it runs on delayHandler's thread after the delay.
     */
    public interface DelayedAction {
        void execute();
    }

    /** Told when the user closes the list (back key or toolbar) without picking a device. */
    public interface DeviceListDismissListener {
        void onDismiss();
    }

    /**
     * Optional. notifyClose checks it for null after the required deviceListener has been told.
     */
    private DeviceListDismissListener dismissListener;

    public void setDismissListener(DeviceListDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Created lazily by whichever of addFilter or onAttach runs first, then started, stopped and
     * released by the lifecycle methods.
     */
    private DeviceItemCollector deviceCollector;
    /**
     * Set through setScanning. It is cleared in onPause and onDestroy, so auto-selection must be
     * requested again after each pause.
     */
    private boolean autoSelect = false;
    private DeviceSelectionListener deviceListener;
    private ListView listView;
    private DeviceListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private DragAbleFloatingActionButton searchButton;
    private View rootView;
    private View progressView;
    /**
     * Never reassigned in this class, so setupToolbar always falls back to the device_list_title
     * string.
     */
    private String title = "";
    /**
     * Holds the activity's orientation from before the first onResume; orientationSaved makes sure
     * the capture happens only once, and onDestroy puts this value back.
     */
    private int savedOrientation;
    private boolean orientationSaved = false;
    /**
     * Stays non-null after the first failed check, so the Play services dialog is built at most
     * once per fragment instance.
     */
    private DontShowAgainDialog googleServiceDialog;
    private QrGuideListener qrListener;
    private View headerView;

    private MiracodeListener miracodeListener;
    private TextView miracodeText;
    private View directLinkLayout;
    private EditText miracodeEdit;

    /**
     * Replaced each time the Wi-Fi switch turns on, and removed from the collector when it turns
     * off.
     */
    private WifiResultManager wifiResultManager;

    /**
     * Carries the 1.5 s restart posted by restartDiscovery; onPause removes everything queued on
     * it so a pending restart cannot start the collector after pausing.
     */
    private final Handler delayHandler = new Handler();

    /**
     * Closing notifies the required listener first, then the optional dismiss listener.
     */
    private void notifyClose() {
        deviceListener.onClose();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Can run before onAttach, and then it creates the collector with the given context. If
     * construction throws IllegalStateException the filter is dropped; the error dialog appears
     * only when the fragment is already attached, because showInitError needs an activity.
     */
    public void addFilter(Context context, DeviceCollectorListener filter) {
        if (deviceCollector == null) {
            try {
                deviceCollector = new DeviceItemCollector(context);
            } catch (IllegalStateException e) {
                if (getActivity() != null) {
                    showInitError();
                }
                return;
            }
        }
        deviceCollector.addFilter(filter);
    }

    /**
     * Bluetooth search needs both coarse and fine location. When either one is missing, a
     * rationale dialog appears first; its positive button requests both under
     * PERMISSION_REQUEST_LOCATION, and its negative button just dismisses it.
     */
    protected void onSearchClicked() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startBluetoothSearch();
        } else {
            PermissionDialogUtil.showPermissionRationale(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Looks for a device with the given name for up to 3000 ms. A match is wrapped in an
     * EzCastDeviceItem and reported as a selection; a timeout does nothing.
     */
    public void fetchDeviceInfo(String name) {
        GetDeviceInfoHelper getDeviceInfoHelper = new GetDeviceInfoHelper(getContext());
        getDeviceInfoHelper.setExpectedName(name);
        getDeviceInfoHelper.setTimeoutMillis(3000);
        getDeviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                deviceListener.onDeviceSelected(new EzCastDeviceItem(deviceInfo));
            }

            @Override
            public void onTimeout() {

            }
        });
        getDeviceInfoHelper.startSearch();
    }

    /**
     * Despite the name, this only turns auto-selection of the broadcast-named device on or off for
     * later onDeviceAdded calls.
     */
    public void setScanning(boolean scanning) {
        autoSelect = scanning;
    }

    public void setDeviceListener(DeviceSelectionListener listener) {
        deviceListener = listener;
    }

    public void setMiracodeListener(MiracodeListener miracodeListener) {
        this.miracodeListener = miracodeListener;
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise the first call builds a
     * DontShowAgainDialog whose confirm action sends the Play services error-resolution
     * PendingIntent, if one exists. In suppressed builds the choice is saved as true before
     * showIfNeeded is called.
     */
    private boolean checkGooglePlayServices() {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            if (googleServiceDialog == null) {
                googleServiceDialog = new DontShowAgainDialog();
                googleServiceDialog.showDialog(getActivity(), R.string.google_service_error, new DontShowAgainDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        PendingIntent errorPendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(status,
                                getActivity(),
                                430430);
                        if (errorPendingIntent != null) {
                            try {
                                errorPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                if (BuildVariant.isSuppressedBuild()) {
                    googleServiceDialog.saveChoice(true);
                }
                googleServiceDialog.showIfNeeded();
            }
            return false;
        }
        return true;
    }

    public void setQrListener(QrGuideListener qrListener) {
        this.qrListener = qrListener;
    }

    /**
     * Only redraws the rows; it does not restart discovery.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on return from the location settings screen. If location is now on, the permission
     * request continues with checked=true; otherwise the switch is turned back off.
     * adapter.wifiSwitch exists here because this screen is only opened from that switch's
     * listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WIFI_AP_ACITIVITY_REQUEST_CODE) {
            if (isLocationEnabled()) {
                requestLocationPermission(true);
            } else {
                adapter.wifiSwitch.setCheckedByCode(false);
            }
        }
    }

    /**
     * The host activity may supply any of the three listeners by implementing them. The collector
     * is created here if addFilter did not already create it. Any exception while adding the
     * AirViewService source leads to the init error dialog, which also dismisses this fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof DeviceSelectionListener) {
            setDeviceListener((DeviceSelectionListener) activity);
        }

        if (activity instanceof QrGuideListener) {
            setQrListener((QrGuideListener) activity);
        }

        if (activity instanceof MiracodeListener) {
            setMiracodeListener((MiracodeListener) activity);
        }

        // Unlike addFilter, this construction is not wrapped in a try block.
        if (deviceCollector == null) {
            deviceCollector = new DeviceItemCollector(activity);
        }

        try {
            deviceCollector.addSource(new AirViewService());
        } catch (IllegalStateException e) {
            showInitError();
        } catch (Exception e) {
            showInitError();
        }

        // Every callback changes the adapter, redraws and then updates the empty view, so the
        // list, the separator position and the empty view stay consistent.
        deviceCollector.setListener(new DeviceEventListener() {
            @Override
            public void onDeviceRemoved(DeviceItem deviceItem) {
                adapter.removeItem(deviceItem);
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }

            @Override
            public void onDeviceAdded(DeviceItem deviceItem) {
                // Drops scan results for the network the phone is already on, and EzCast items
                // already in the list.
                if (!isNotCurrentDevice(deviceItem) || isAlreadyAdded(deviceItem)) return;

                // Matching runs before the item is added; a matched device is still inserted into
                // the list.
                if (autoSelect) {
                    connectIfSelected(deviceItem);
                }
                adapter.addItem(deviceItem);
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
    }

    /**
     * Selects the item only when the helper's broadcast name is non-empty and equals the item's
     * display name. Wi-Fi scan-result items are never auto-selected.
     */
    private void connectIfSelected(DeviceItem deviceItem) {
        DeviceHelper helper = DeviceHelperFactory.createDeviceHelper(getContext());
        String broadcastName = helper.getBroadcastName();
        if (broadcastName.isEmpty()) return;
        if (deviceItem instanceof ScanResultDeviceItem) return;

        broadcastName = helper.getBroadcastName();
        if (deviceItem.getDisplayName().equals(broadcastName))
            deviceListener.onDeviceSelected(deviceItem);
    }

    /**
     * Returns false only for a scan-result item whose name, after NetworkChecker.stripQuotes,
     * equals the current SSID after the same stripping; every other item counts as not current.
     */
    private boolean isNotCurrentDevice(DeviceItem deviceItem) {
        if (deviceItem instanceof ScanResultDeviceItem) {
            String itemName = NetworkChecker.stripQuotes(deviceItem.getDeviceName());
            String currentSsid = NetworkChecker.stripQuotes(BuildVariant.getCurrentSsid(getActivity()));
            if (currentSsid != null && currentSsid.equals(itemName)) return false;
        }
        return true;
    }

    /**
     * Only EzCastDeviceItems are checked for duplicates, using equals against the adapter's live
     * list; for every other type this returns false.
     */
    private synchronized boolean isAlreadyAdded(DeviceItem deviceItem) {
        List<DeviceItem> items = adapter.getItems();
        if (deviceItem instanceof EzCastDeviceItem) {
            for (DeviceItem item : items) {
                if (item instanceof EzCastDeviceItem && item.equals(deviceItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The adapter is created here, before onCreateView attaches it, and its constructor already
     * uses getActivity. Options menu participation makes onPrepareOptionsMenu run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new DeviceListAdapter();
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullScreen);
        setHasOptionsMenu(true);
    }

    /**
     * Subclasses may swap the layout, but it must still contain every view id that onCreateView
     * and setupToolbar look up.
     */
    protected int getLayoutId() {
        return R.layout.device_list_dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touching outside cannot close the dialog; closing goes only through the back key, the
        // toolbar or the init error path.
        getDialog().setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(getLayoutId(), container, false);
        refreshLayout = rootView.findViewById(R.id.swipe_view);
        // A pull first tries to switch Wi-Fi on, then clears the list and restarts discovery after
        // a short delay.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                enableWifi();
                restartDiscovery();
            }
        });

        headerView = rootView.findViewById(R.id.header);

        listView = rootView.findViewById(R.id.app_listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only at the very top of the list. Example: if row 0
                // is scrolled up so its top is -20, refresh is disabled and a downward drag
                // scrolls the list instead.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        emptyView = rootView.findViewById(R.id.empty_view);
        // Starts hidden; updateEmptyView shows it only when the adapter count drops below 1.
        emptyView.setVisibility(View.INVISIBLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Position connectedCount is the Wi-Fi separator row, so taps on it are ignored.
                if (!adapter.isSelectable(position)) {
                    return;
                }
                DeviceItem item = adapter.getItem(position);
                // The generic item here is the demo row added by addDemoItem; choosing it clears
                // the stored last device.
                if (item instanceof GenericDeviceItem) {
                    LastDevicePrefs.clearLastDevice(getActivity());
                }
                deviceListener.onDeviceSelected(item);
            }
        });
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed on both key down and key up, but the close runs only on
                // ACTION_DOWN, so each press reports once. The dialog is not dismissed here; the
                // listener decides.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        notifyClose();
                    }
                    return true;
                }
                return false;
            }
        });

        rootView.findViewById(R.id.connect_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConnectGuideActivity.class);
                // NEW_TASK is set on the guide activity intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        directLinkLayout = rootView.findViewById(R.id.direct_link_layout);
        miracodeText = rootView.findViewById(R.id.miracode_text_view);
        miracodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the device list area for the direct-link code entry; nothing in this class
                // swaps it back.
                directLinkLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        });

        // The code entry header shows only in the pro edition and only with a MiracodeListener.
        // Listeners from the host activity are already known because onAttach runs before
        // onCreateView.
        if (miracodeListener == null || !FeatureFlags.isProEdition()) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }

        miracodeEdit = rootView.findViewById(R.id.mira_code_edit_text);
        rootView.findViewById(R.id.mira_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (miracodeListener != null) {
                    miracodeListener.onMiracodeSubmit(miracodeEdit.getText().toString());
                    // The screen event is sent only when a listener received the code.
                    Analytics.sendScreen("ezcast/miracode_mode");
                }
            }
        });

        searchButton = rootView.findViewById(R.id.button_search_bt_device);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearchClicked();
            }
        });

        // Bluetooth search is hidden in the pro edition.
        if (FeatureFlags.isProEdition()) {
            searchButton.setVisibility(View.GONE);
        }

        progressView = rootView.findViewById(R.id.device_list_progress_view);
        View imageView = rootView.findViewById(R.id.device_list_progressImage);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
        // The QR guide button is shown only in the non-pro edition and only when a QrGuideListener
        // was supplied.
        if (FeatureFlags.isProEdition() || qrListener == null) {
            rootView.findViewById(R.id.layout_qr_button).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.qr_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.sendEvent("guide", "start guide", "QRCode");
                    qrListener.onGuideRequested(true);
                }
            });
        }

        // Subclasses can wrap the root view through decorateView. The toolbar is still looked up
        // in rootView, so it must stay inside the original layout.
        View view = decorateView(rootView);
        setupToolbar();
        return view;
    }

    /**
     * A callback for decorating the view
     * @param view the rootView
     * @return the decorated view
     */
    protected View decorateView(View view) {
        return view;
    }

    /**
     * Runs only inside an AppCompatActivity, where the toolbar becomes the support action bar.
     * Both the action_arrow menu item and the navigation icon close the list.
     */
    private void setupToolbar() {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) rootView.findViewById(R.id.toolbar);
            if (title.isEmpty()) {
                toolbar.setTitle(getResources().getString(R.string.device_list_title));
            }
            toolbar.setNavigationIcon(getActivity().getDrawable(R.drawable.ic_home));
            activity.setSupportActionBar(toolbar);

            toolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_arrow) {
                        notifyClose();
                        return true;
                    }
                    return false;
                }
            });

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyClose();
                }
            });
        }
    }

    /**
     * Releases the collector and restores the orientation captured on the first onResume.
     */
    @Override
    public void onDestroy() {
        deviceCollector.release();
        autoSelect = false;
        getActivity().setRequestedOrientation(savedOrientation);
        super.onDestroy();
    }

    /**
     * Cancels the pending delayed restart before stopping the collector, so discovery does not
     * resume while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        delayHandler.removeCallbacksAndMessages(null);
        stopRefreshing();
        deviceCollector.stop();
        autoSelect = false;
    }

    /**
     * Clearing before inflating keeps toolbar items from piling up each time the menu is prepared
     * again.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_toolbar, menu);
    }

    /**
     * Bluetooth search starts only when both requested location permissions come back granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0) {
            // both location permissions must be granted
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startBluetoothSearch();
            }
        }
    }

    /**
     * Forces sensor-driven portrait while the list is visible; the first call records the previous
     * orientation for onDestroy.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!orientationSaved) {
            savedOrientation = getActivity().getRequestedOrientation();
            orientationSaved = true;
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        if (!FeatureFlags.isProEdition()) {
            checkGooglePlayServices();
        }

        // In normal mode the Off and Scan state filters are added; in debug mode all filters are
        // cleared and only the On filter is used.
        if (!EzCastUrls.isDebugMode(getActivity())) {
            deviceCollector.addFilter(new CollectorStateOff());
            deviceCollector.addFilter(new CollectorStateScan());
        } else {
            deviceCollector.clearFilters();
            deviceCollector.addFilter(new CollectorStateOn());
        }

        // Resetting before start drops rows from the previous session and puts the demo row back
        // first, so each resume begins with a fresh list.
        adapter.reset();
        adapter.notifyDataSetChanged();
        deviceCollector.start();
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null)
            return;

        // getDialog is checked first because the window animation is set on the dialog's window.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_slide_animation);
    }

    /**
     * Stops the collector, clears the list and shows the spinner, then starts the collector again
     * after 1500 ms. The delay goes through delayHandler so onPause can cancel it.
     */
    private void restartDiscovery() {
        deviceCollector.stop();
        adapter.reset();
        adapter.notifyDataSetChanged();
        startRefreshing();
        runDelayed(new DelayedAction() {
            @Override
            public void execute() {
                stopRefreshing();
                deviceCollector.start();
            }
        }, 1500);
    }

    /**
     * Wraps the action in a Runnable on delayHandler, which keeps every delayed action in one
     * queue that onPause can clear.
     */
    private void runDelayed(final DelayedAction action, int millis) {
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                action.execute();
            }
        }, millis);
    }

    private void startRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }
    /**
     * Opens the Bluetooth search screen only when Wi-Fi is enabled, which is checked here rather
     * than a Wi-Fi connection; otherwise it shows a turn-on-Wi-Fi alert.
     */
    private void startBluetoothSearch() {
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            Intent intent = new Intent(getContext(), BluetoothSearchActivity.class);
            startActivity(intent);
        } else {
            DialogUtils.showAlertDialog(getActivity(), "", (getString(R.string.text_please_turnon_wifi)));
        }
    }

    /**
     * The alert belongs to the activity, so it stays on screen after this fragment dismisses
     * itself right away. It cannot be cancelled, and its OK button runs notifyClose.
     */
    private void showInitError() {
        new AlertDialog.Builder(getActivity())
                .setMessage("INIT Error, please retry.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyClose();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        dismiss();
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * getCount is 0 only when the item list is empty. After reset the demo row exists, so with
     * just the demo the count is 2 (demo plus separator) and the empty view stays hidden.
     */
    private void updateEmptyView() {
        if (adapter.getCount() < 1) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    /**
     * True only when an active network exists, is connected, and is of Wi-Fi type.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled; an exception
     * from a provider query is treated as disabled.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        return gps_enabled || network_enabled;
    }

    /**
     * Wi-Fi is switched on only when the phone is not on a Wi-Fi network and wifiApManager.isWifiApEnabled()
     * returns false.
     */
    private void enableWifi() {
        WifiApManager wifiApManager = new WifiApManager(getActivity());
        boolean isHotspotOn = wifiApManager.isWifiApEnabled();
        if (!isWifiConnected() && !isHotspotOn) {
            WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
        }
    }

    /**
     * The dialog has only an OK button and cannot be cancelled, so the user always goes on to the
     * given action.
     */
    private void showLocationPermissionDialog(DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage(R.string.location_permission_dialog_text)
                .setPositiveButton(android.R.string.ok, okListener)
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for coarse and fine location through Dexter and passes checked on to updateWifiScan
     * once both are granted. On denial the switch is reset and the spinner hidden. When no
     * rationale should be shown for coarse location, the app's system settings page is opened.
     */
    private void requestLocationPermission(final boolean checked) {

        Dexter.withActivity(getActivity())
                .withPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            updateWifiScan(checked);
                        } else {
                            adapter.wifiSwitch.setCheckedByCode(false);
                            adapter.hideProgress();
                            // deny but check "ask for never again", then show app settings page
                            boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(
                                    getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                            if (!showRequestPermission) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // deny but not "ask for never again"
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * Does nothing unless the find-Wi-Fi-AP preference is on and a collector exists. Turning on
     * creates a new WifiResultManager source and starts it. Turning off removes that source and
     * takes every scan-result row out of the adapter.
     */
    private void updateWifiScan(boolean checked) {
        if(!EzCastPreferenceActivity.shouldFindWifiAp(getActivity())) return;
        if (deviceCollector == null) return;

        if (checked) {
            adapter.showProgress();
            wifiResultManager = new WifiResultManager(getActivity());
            deviceCollector.addSourceAndStart(wifiResultManager, true);
        } else {
            adapter.hideProgress();
            deviceCollector.removeSource(wifiResultManager);
            // Iterates over a copy so rows can be removed from adapter.items during the loop.
            // connectedCount stays the same because scan rows sit below the separator.
            final CopyOnWriteArrayList<DeviceItem> items = new CopyOnWriteArrayList<>(adapter.items);
            for (DeviceItem item : items) {
                if (item instanceof ScanResultDeviceItem && adapter.items.contains(item) ) {
                    adapter.items.remove(item);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows are ordered as the demo row, then EzCast devices newest first, then the Wi-Fi separator
     * at position connectedCount, then all other items in arrival order.
     */
    private class DeviceListAdapter extends BaseAdapter {

        /**
         * Assigned only when the separator row is first inflated, and null until then.
         * onActivityResult and the permission listener use it after the user has touched it.
         */
        public CustomSwitch wifiSwitch;
        /**
         * Set each time the separator row is bound. Both progress methods check it for null, so
         * they do nothing before that row exists.
         */
        private ProgressBar progressBar;
        /**
         * Build.MODEL is only the initial value; the constructor replaces it with the name from
         * DevicePrefs, which getView compares against display names.
         */
        private String deviceModel = Build.MODEL;
        private AppConfig configStore = AppConfig.getInstance();

        private class ItemHolder {
            public TextView nameView;
            public ImageView iconView;
            public TextView infoView;
            public ImageView connectionView;
        }

        private class SeparatorHolder {
            public ProgressBar progressBar;
        }

        /**
         * Counts the rows above the separator and starts at 1 for the demo row. Each EzCast add or
         * remove moves the separator by one.
         */
        private int connectedCount = 1;
        /**
         * addItem and removeItem hold this lock so the list and connectedCount change together.
         */
        private Object lock = new Object();
        private List<DeviceItem> items = new ArrayList<DeviceItem>();
        /**
         * Discovery config JSON read once in the constructor and parsed again in every getView
         * call for an item row.
         */
        private final String iconConfig;

        public DeviceListAdapter() {
            deviceModel = DevicePrefs.getDeviceName(getActivity());
            iconConfig = configStore.getDiscoveryConfig();
        }

        /**
         * Inserts the demo row at index 0, and only into an empty list.
         */
        private void addDemoItem() {
            if (items.size() == 0) {
                items.add(0, new GenericDeviceItem(DemoDeviceInfo.createDefault()));
            }
        }

        /**
         * EzCast items go to index 1, just under the demo row, and push the separator down.
         * Example: [demo, A] with count 2, then adding B gives [demo, B, A] with count 3. Any
         * other item is appended below the separator, and its arrival hides the spinner.
         */
        public void addItem(DeviceItem item) {
            synchronized (lock) {
                if (item instanceof EzCastDeviceItem) {
                    // Puts the demo row in first so index 1 is a valid insert position.
                    if (items.size() == 0) {
                        addDemoItem();
                    }
                    items.add(1, item);
                    connectedCount ++;
                } else {
                    items.add(item);
                    hideProgress();
                }
            }
        }

        /**
         * Sets the count back to 1 and clears the list. The spinner is shown only if the Wi-Fi
         * switch is checked, and the demo row is added back.
         */
        public void reset() {
            connectedCount = 1;
            items.clear();
            showProgress();
            addDemoItem();
        }

        /** The Wi-Fi row sits at connectedCount, below the demo and network receiver rows; the items after it move one down. */
        public DeviceItem getItem(int pos) {
            // Example: items [demo, B, A, s1] with connectedCount 3 give positions 0..2 mapping to
            // items 0..2, position 3 for the separator, and position 4 mapping to items[3], s1.
            return items.get(pos > connectedCount ? pos - 1 : pos);
        }

        public List<DeviceItem> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            // The extra 1 is the separator row. An empty list reports 0, so not even the separator
            // is drawn.
            return items.isEmpty() ? 0 : items.size() + 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the separator, found only at position connectedCount; every other position
            // is a device row.
            return position == connectedCount ? 1 : 0;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Reuses rows through holders stored as view tags, one holder class per view type, since
         * getViewTypeCount is 2.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View returnView;
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    ItemHolder itemHolder = null;
                    if (convertView == null) {
                        itemHolder = new ItemHolder();    // Create it
                        returnView = inflater.inflate(R.layout.device_list_item, parent, false);
                        itemHolder.nameView = (TextView) returnView.findViewById(R.id.name);
                        itemHolder.iconView = (ImageView)returnView.findViewById(R.id.icon);
                        itemHolder.connectionView = (ImageView) returnView.findViewById(R.id.connection_way);
                        itemHolder.infoView = (TextView) returnView.findViewById(R.id.info);
                        returnView.setTag(itemHolder); // Tag it
                    } else {
                        returnView = convertView;   // Use tagged view
                        itemHolder = (ItemHolder) returnView.getTag();
                    }

                    // setup view
                    final ItemHolder finalItemHolder = itemHolder;
                    DeviceItem item = getItem(position);
                    // The info line shows as address (version) only when a version exists.
                    if (!item.getVersion().isEmpty()) {
                        itemHolder.infoView.setText(item.getAddress() + " (" + item.getVersion() + ")");
                        itemHolder.infoView.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.infoView.setVisibility(View.GONE);
                    }
                    itemHolder.nameView.setText(item.getDisplayName());
                    // The remote icon path is used only when the config has discovery_icon with an
                    // entry for this edition and the item is an AirMicService; every other case
                    // uses the item's own icon resource.
                    if (iconConfig != null) {
                        try {
                            JSONObject rootJson = new JSONObject(iconConfig);
                            if (rootJson.optJSONObject("discovery_icon") != null) {
                                JSONObject iconObject = rootJson.optJSONObject("discovery_icon");
                                // The edition picks the product key, "ezcastpro" for pro and
                                // "ezcast" otherwise.
                                String key = FeatureFlags.isProEdition() ? "ezcastpro" : "ezcast";
                                if (iconObject.optJSONObject(key) != null) {

                                    String productKey = FeatureFlags.isProEdition() ? "ezcastpro" : "ezcast";
                                    JSONObject productObject = rootJson.getJSONObject("discovery_icon").getJSONObject(productKey);

                                    if (item instanceof AirMicService) {
                                        ((AirMicService) item).setCallback(new AirMicService.Callback() {
                                            @Override
                                            public void onSuccess(String iconUrl) {
                                                String baseUrl = EzCastUrls.getDeviceBaseUrl(MediaPlayerManager.getInstance().getDeviceInfo());
                                                String url = configStore.buildIconUrl(baseUrl, iconUrl);
                                                ImageLoaderHolder.getImageLoader(getActivity()).displayImage(url, finalItemHolder.iconView);
                                            }

                                            @Override
                                            public void onError(int iconResId) {
                                                finalItemHolder.iconView.setImageResource(item.getIconRes());
                                            }
                                        });
                                        ((AirMicService) item).onResponse(productObject);
                                    } else {
                                        itemHolder.iconView.setImageResource(item.getIconRes());
                                    }
                                } else {
                                    itemHolder.iconView.setImageResource(item.getIconRes());
                                }
                            } else {
                                itemHolder.iconView.setImageResource(item.getIconRes());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        itemHolder.iconView.setImageResource(item.getIconRes());
                    }
                    // Highlights the icon of the row whose name equals this phone's device name,
                    // when that row has a version or is the generic demo row.
                    if (item.getDisplayName().equals(deviceModel)
                            && (!item.getVersion().isEmpty() || item instanceof GenericDeviceItem)) {
                        itemHolder.iconView.setSelected(true);
                    } else {
                        itemHolder.iconView.setSelected(false);
                    }
                    // The connection icon is blank for the generic row, direct mode for
                    // password-protected devices, and client mode otherwise.
                    if (item instanceof GenericDeviceItem) {
                        itemHolder.connectionView.setImageResource(android.R.color.transparent);
                    } else {
                        if (item.requiresPassword()) {
                            itemHolder.connectionView.setImageResource(R.drawable.direct_mode);
                        } else {
                            itemHolder.connectionView.setImageResource(R.drawable.client_mode);

                        }
                    }
                    break;
                case 1:
                    final SeparatorHolder separatorHolder;
                    if (convertView == null) {
                        separatorHolder = new SeparatorHolder();
                        returnView = inflater.inflate(R.layout.device_list_item_wifi_seperator, parent, false);
                        // The listener is attached once, when the separator row is first inflated,
                        // and it is kept on reuse.
                        wifiSwitch = (CustomSwitch) returnView.findViewById(R.id.wifi_ap_switch);
                        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                                // With location off, the user is sent to location settings; the
                                // result comes back through onActivityResult with
                                // WIFI_AP_ACITIVITY_REQUEST_CODE.
                                if (!isLocationEnabled()) {
                                    showLocationPermissionDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent turnOnLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(turnOnLocation, WIFI_AP_ACITIVITY_REQUEST_CODE);
                                        }
                                    });
                                    return;
                                }

                                // location service is on; ask for the location permission if not yet granted
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    showLocationPermissionDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestLocationPermission(isChecked);
                                        }
                                    });
                                } else {
                                    requestLocationPermission(isChecked);
                                }
                            }
                        });
                        // The switch starts checked only when coarse location is granted and
                        // location services are on.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                && isLocationEnabled()) {
                            wifiSwitch.setChecked(true);
                            showProgress();
                        }
                        separatorHolder.progressBar = (ProgressBar) returnView.findViewById(R.id.wifi_seperator_progressbar);
                        returnView.setTag(separatorHolder);
                    } else {
                        returnView = convertView;
                        separatorHolder = (SeparatorHolder) returnView.getTag();
                    }
                    // Tracks the bar of the separator view currently shown, so show and hide act
                    // on the visible one.
                    progressBar = separatorHolder.progressBar;
                    break;

                // getItemViewType returns only 0 or 1, so this branch is not reached.
                default:
                    returnView = convertView;
            }
            return returnView;
        }

        /**
         * Every row except the separator can be selected.
         */
        public boolean isSelectable(int pos) {
            if (getItemViewType(pos) == 1) {
                return false;
            }

            return true;
        }

        /**
         * Decreases the count only for an EzCast item that was actually in the list, so the
         * separator position stays in step with the rows above it.
         */
        public void removeItem(DeviceItem item) {
            synchronized (lock) {
                boolean removeSuccess = items.remove(item);
                if (item instanceof EzCastDeviceItem && removeSuccess) {
                    connectedCount --;
                }
            }
        }

        /**
         * Shows the spinner only while the Wi-Fi switch is checked. wifiSwitch is set whenever
         * progressBar is, because both come from the same separator inflation.
         */
        public void showProgress() {
            if (progressBar != null) {
                if (wifiSwitch.isChecked())
                    progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the bar but keeps its layout space, using INVISIBLE.
         */
        public void hideProgress() {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
