/*
 * Runs the QR-code step of the setup guide. Once location services are on and camera and location
 * permissions are granted, it scans one QR code, parses its URL parameters and posts the scanned
 * text to a lookup service off the main thread. The returned device type picks the path: Bluetooth
 * Wi-Fi setup, joining the device's Wi-Fi network, an unsupported-device dialog, or passing the
 * result to the SetupWizardController. From Android 10 the join uses a network suggestion plus the
 * system picker; before that it enables a configuration directly. The scan callback, background
 * task, network receiver and onActivityResult share the parsed parameters and device info, and
 * screen updates are posted to the main thread.
 */
package app.guide;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltetix.amlib.qrconnect.QrCustomObject;
import com.teltetix.amlib.view.GifImageView;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.ezdisplay.utils.AppUtils;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.bluetooth.BluetoothSearchActivity;
import com.teltetix.amlib.qrconnect.NetworkChangeReceiver;
import com.google.gson.Gson;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import app.analytics.Analytics;
import app.auth.PermissionDialogUtil;
import app.common.DialogUtils;
import app.common.EzCastUrls;
import app.device.DeviceImageInfo;
import app.qrconnect.DeviceImageFiles;
import com.teltetix.amlib.qrconnect.QrPayloadParser;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import app.widget.ConnectStatusAnimator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * setListener must be called before the fragment is created, because guideListener is used without
 * null checks from onCreate onward.
 */
public class QrConnectFragment2 extends Fragment implements BackPressHandler {
    private SetupWizardController guideListener;
    /**
     * Bound to the main looper so that status updates posted from the network receiver or other
     * callbacks run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Raw response body of the lookup service, forwarded unchanged in the scan result; it stays
     * empty until a lookup returns 200.
     */
    private String deviceInfoJson = "";
    /**
     * Parsed from deviceInfoJson on the background thread. It is set to null when the lookup fails
     * but the QR parameters are valid, which steers handleDeviceType to a plain Wi-Fi join.
     */
    private DeviceImageInfo deviceInfo;

    private View scanLayout;
    private DecoratedBarcodeView scannerView;
    private View connectingLayout;
    private View sameNetworkLayout;
    private ConnectStatusAnimator statusAnimator;
    /**
     * Registered in initViews and unregistered in onDestroy; it reports connection outcomes
     * through the callback set in initViews.
     */
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    private QrCustomObject qrObject;

    /**
     * Query parameters of the last scanned QR URL; null when the text could not be parsed as a
     * URL.
     */
    private Map<String, String> qrParams;
    /**
     * Soft AP SSID from a scan; it keeps an earlier value when a new code lacks the softap_ssid
     * key.
     */
    private String softApSsid;
    private View rootView;

    /**
     * Asks only after a rationale dialog. Dexter requests camera and fine location, while
     * hasPermissions also checks coarse location. A denial, or dismissing the rationale, leaves
     * the QR step via onNoValidSsid.
     */
    private void requestPermissions() {
        if (!hasPermissions()) {
            PermissionDialogUtil.showPermissionRationale(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Dexter.withActivity(getActivity())
                            .withPermissions(Manifest.permission.CAMERA,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                        // startScan does nothing if the view is not created yet;
                                        // in that case onResume starts the scan later.
                                        startScan();
                                    } else {
                                        guideListener.onNoValidSsid();
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                    // Goes straight on to the system prompt, since the app's own
                                    // rationale was already shown.
                                    permissionToken.continuePermissionRequest();
                                }
                            })
                            .check();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    guideListener.onNoValidSsid();
                }
            });
        } else {
            startScan();
        }
    }

    /**
     * The Bluetooth flow needs Wi-Fi switched on; otherwise only an alert is shown and the user
     * stays on this screen. Request code 2 returns to onActivityResult, which shows the
     * same-network screen on RESULT_OK.
     */
    private void openBluetoothSearch() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            Intent intent = new Intent(getContext(), BluetoothSearchActivity.class);
            intent.putExtra("bt_target_ssid", softApSsid);
            startActivityForResult(intent, 2);
        } else {
            DialogUtils.showAlertDialog(getActivity(), "", getString(R.string.text_please_turnon_wifi));
        }
    }

    /**
     * Decides the connection path from the device type. For wifi or projector devices, Bluetooth
     * setup is used only when the phone is already on some Wi-Fi network, the QR code has bt=b and
     * Bluetooth is on. Otherwise a valid Wi-Fi payload is joined, and an invalid one falls back to
     * connectDirect. Wire and magicether devices return the soft AP SSID and the raw device JSON
     * to the controller with RESULT_OK.
     */
    private void handleDeviceType() {
        if (deviceInfo != null) {
            if ("wifi".equals(deviceInfo.getType()) ||
                    "projector".equals(deviceInfo.getType())) {
                if (isWifiConnected() && isBluetoothTarget(qrParams) && isBluetoothEnabled()) {
                    openBluetoothSearch();
                    return;
                }
                //check ssid is valid
                if (QrPayloadParser.isValidPayload(qrParams)) {
                    connectWifi(qrParams);
                } else {
                    guideListener.connectDirect();
                }
            }else if ("magiclink".equals(deviceInfo.getType())) {
                showMagicLinkUnsupported(R.string.text_magiclink_is_not_supported);
            } else {
                Intent qrResultIntent = new Intent();
                qrResultIntent.putExtra("qrcode.result.key", softApSsid);
                qrResultIntent.putExtra("qrcode.result.deviceinfo", deviceInfoJson);
                guideListener.onScanResult(Activity.RESULT_OK, qrResultIntent);
            }
        } else if (QrPayloadParser.isValidPayload(qrParams)) {
            connectWifi(qrParams);
        }
    }

    /**
     * Called only after a successful lookup. It reports the type to analytics, routes connectable
     * types to handleDeviceType and sends unsupported or fake dongles to a dialog that resets the
     * flow. Other, unknown or vendor-less types leave the QR step.
     */
    private void handleQrType() {
        String type = deviceInfo.getType();
        Analytics.sendEvent("product", "QRCode", type);
        switch (type) {
            case "projector":
            case "wifi":
            case "wire":
            case "magicether":
            case "magiclink":
                handleDeviceType();
                break;
            case "other":
                guideListener.onNoValidSsid();
                break;
            case "no_vendor_dongle":
                guideListener.onNoValidSsid();
                break;
            case "not_supported_url":
            case "fake_dongle":
                showUnsupportedDongle(deviceInfo);
                break;
            default:
                guideListener.onNoValidSsid();
        }
    }

    /**
     * Either provider counts as enabled; an exception from a provider query is swallowed and
     * treated as disabled.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gps_enabled || network_enabled;
    }

    /**
     * True only when coarse location, fine location and camera are all granted.
     */
    private boolean hasPermissions() {
        return androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Matches only a bt parameter whose value is exactly b.
     */
    private boolean isBluetoothTarget(Map<String, String> data) {
        if (data == null) {
            return false;
        }
        return data.containsKey("bt") && data.get("bt").equals("b");
    }

    /**
     * Any current SSID counts, not necessarily the device's own; a detached fragment reports
     * false.
     */
    private boolean isWifiConnected() {
        if (!isAdded()) {
            return false;
        }
        return DeviceImageFiles.getCurrentSsid(getActivity()) != null;
    }

    /**
     * Joins the Wi-Fi network named in the QR parameters. If the phone is already on that SSID, it
     * jumps straight to the connected screen. From Android 10 it registers a network suggestion
     * and asks the user to pick the network in the system picker. Before that it adds and enables
     * a configuration, and the outcome arrives through networkReceiver.
     */
    private void connectWifi(Map<String, String> data) {
        String ssid = DeviceImageFiles.getCurrentSsid(getActivity());
        if (ssid != null) {
            if (ssid.equals(DeviceImageFiles.getSsid(data))) {
                showConnectedStatus();
                return;
            }
        }

        showWifiConnecting();
        WifiConfiguration wifiConf = new WifiConfiguration();
        wifiConf.SSID = DeviceImageFiles.getSsid(data);
        // This configuration is only used by the pre-Android 10 branch; the suggestion path reads
        // the WPA2 passphrase separately.
        wifiConf.preSharedKey = DeviceImageFiles.getPasswordQuoted(data);
        final Context context = Application.getInstance().getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final WifiNetworkSuggestion suggestion =
                    new WifiNetworkSuggestion.Builder()
                            .setSsid(DeviceImageFiles.getSsid(data))
                            .setWpa2Passphrase(DeviceImageFiles.getWpa2Passphrase(data))
                            .setIsAppInteractionRequired(true)
                            .build();

            final List<WifiNetworkSuggestion> suggestionsList =
                    new ArrayList<WifiNetworkSuggestion>() {{
                        add(suggestion);
                    }};

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int status = wifiManager.addNetworkSuggestions(suggestionsList);
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                // a duplicate suggestion is replaced by a fresh one
                if (WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE == status) {
                    wifiManager.removeNetworkSuggestions(suggestionsList);
                    wifiManager.addNetworkSuggestions(suggestionsList);
                }
            }
            // Shown even when adding the suggestion failed, since the user then connects through
            // the system picker anyway.
            showConnectPrompt();
        } else {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int networkId = wifiManager.addNetwork(wifiConf);
            if (networkId == -1) {
                // try to find networkid
                networkId = DeviceImageFiles.findNetworkId(context, wifiConf.SSID);
            }
            // The receiver gets the connect timeout from qrObject before the switch starts.
            networkReceiver.setConnectTimeout(qrObject.getConnectTimeout());
            // Disconnecting first and enabling with disableOthers set to true moves the phone to
            // the device network instead of leaving it on the current one.
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
        }
    }

    /**
     * Unlike showConnectingStatus, this also switches from the scan layout to the connecting
     * layout. That is needed because it can be reached straight from a scan or from the Wi-Fi
     * picker without showWifiConnecting having run. The done button hands the soft AP SSID to
     * connectByQrCode.
     */
    private void showConnectedStatus() {
        if (isAdded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scanLayout.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.VISIBLE);
                    statusAnimator.setIcons(R.drawable.wifi_connected, R.drawable.wifi_connected);
                    String status = getString(qrObject.getConnectedTextId(), DeviceImageFiles.getSsid(qrParams));
                    ((TextView) rootView.findViewById(R.id.text_connect_status)).setText(status);
                    Button btn = (Button) rootView.findViewById(R.id.button_done);
                    btn.setText(qrObject.getDoneText());
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            guideListener.connectByQrCode(softApSsid);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shown after the Bluetooth setup activity returns RESULT_OK.
     */
    private void showCheckNetwork() {
        scanLayout.setVisibility(View.GONE);
        sameNetworkLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The argument is the string resource used as the dialog message; OK restarts the whole guide
     * via resetFlow.
     */
    private void showMagicLinkUnsupported(int deviceNameId) {
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setMessage(deviceNameId).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                guideListener.resetFlow();
            }
        }).show();
    }

    /**
     * OK dismisses the dialog and restarts the whole guide via resetFlow.
     */
    private void showUnsupportedDongle(DeviceImageInfo deviceInfo) {
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setMessage(R.string.text_not_supported_dongle).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                guideListener.resetFlow();
            }
        }).show();
    }

    // ask the user to enable location
    private void showLocationPermissionDialog(DialogInterface.OnClickListener listener) {
        // Not cancelable, so the only way out is OK, whose listener opens the location settings.
        new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage(R.string.location_permission_dialog_text)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Must run after rootView is assigned, because the status animator views are looked up on
     * rootView rather than on the argument. It also sets qrObject to guide mode with the app id;
     * qrObject supplies the query URL, the texts and the timeout used later.
     */
    private void initViews(View view) {
        scanLayout = view.findViewById(R.id.layout_scan_qrcode);
        connectingLayout = view.findViewById(R.id.relative_connecting);
        sameNetworkLayout = view.findViewById(R.id.layout_check_same_network);
        qrObject = new QrCustomObject();
        qrObject.setGuideMode(true);
        qrObject.setAppId(EzCastUrls.getAppId(getActivity()));
        scannerView = (DecoratedBarcodeView) view.findViewById(R.id.zxing_barcode_scanner);
        view.findViewById(R.id.tv_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideListener.onNoValidSsid();
            }
        });
        view.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideListener.connectByQrCode(softApSsid);
            }
        });
        statusAnimator = new ConnectStatusAnimator((GifImageView) rootView.findViewById(R.id.image_connect_status_gif), (ImageView) rootView.findViewById(R.id.image_connect_status_static));

        // Each branch clears the callback once it acts, so one connection attempt produces at most
        // one status change or error dialog.
        networkReceiver.setCallback(new NetworkChangeReceiver.Callback() {
            @Override
            public void onSuccess(String ssid) {
                if (qrParams == null) {
                    return;
                }
                // Broadcasts for any other SSID are ignored and the callback stays registered.
                if (DeviceImageFiles.getSsid(qrParams).equals(ssid)) {
                    networkReceiver.setCallback(null);
                    showConnectingStatus();
                }
            }

            @Override
            public void onFailure() {
                networkReceiver.setCallback(null);
                if (isAdded()) {
                    // The error text is the connect hint formatted with the soft AP SSID; OK then
                    // leaves the QR step.
                    String status = getString(qrObject.getConnectHintTextId(), DeviceImageFiles.getSoftApSsid(qrParams));
                    showErrorDialog(status);
                }
            }

            @Override
            public void onSuggestionConnected(WifiNetworkSuggestion suggestion) {
                if (qrParams == null) {
                    return;
                }
                // The suggestion is matched by its text form containing the target SSID, so a
                // substring match is enough.
                if (suggestion.toString().contains(DeviceImageFiles.getSsid(qrParams))) {
                    networkReceiver.setCallback(null);
                    showConnectingStatus();
                }
            }
        });
        // Listens both for the network-state broadcast used by the pre-Android 10 path and for the
        // post-connection broadcast of network suggestions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Leaves the layouts as showWifiConnecting set them and only swaps icons, text and the done
     * button, so it expects showWifiConnecting to have run first.
     */
    private void showConnectingStatus() {
        if (isAdded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusAnimator.setIcons(R.drawable.wifi_connected, R.drawable.static_wifi_connecting);
                    String status = getString(qrObject.getConnectedTextId(), DeviceImageFiles.getSsid(qrParams));
                    ((TextView) rootView.findViewById(R.id.text_connect_status)).setText(status);
                    Button btn = (Button) rootView.findViewById(R.id.button_done);
                    btn.setText(qrObject.getDoneText());
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            guideListener.connectByQrCode(softApSsid);
                        }
                    });
                }
            });
        }
    }

    private void showWifiConnecting() {
        if (isAdded()) {
            // Posted so that it can be called from any thread; it is skipped once the fragment is
            // detached.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scanLayout.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.VISIBLE);
                    String status = getString(qrObject.getConnectingTextId(), DeviceImageFiles.getSsid(qrParams));
                    ((TextView) rootView.findViewById(R.id.text_connect_status)).setText(status);
                    statusAnimator.setIcons(R.drawable.wifi_connecting, R.drawable.static_wifi_connecting);
                }
            });
        }
    }

    /**
     * OK leaves the QR step via onNoValidSsid.
     */
    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setMessage(msg)
                .setTitle(android.R.string.dialog_alert_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        guideListener.onNoValidSsid();
                    }
                }).show();

    }

    /**
     * Connect opens the system Wi-Fi picker. When the picker returns, onActivityResult either
     * shows the connected screen or brings this prompt back, so the prompt repeats until the user
     * joins the target SSID or cancels.
     */
    private void showConnectPrompt() {
        String prompt = getString(qrObject.getConnectHintTextId(), DeviceImageFiles.getSoftApSsid(qrParams));
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setMessage(prompt)
                .setTitle(android.R.string.dialog_alert_title)
                .setPositiveButton(R.string.text_connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openWifiPicker();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        guideListener.onNoValidSsid();
                    }
                }).show();

    }

    private void openWifiPicker() {
        Intent intent = new Intent();
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("extra_prefs_set_next_text", getString(android.R.string.ok));
        intent.putExtra("extra_prefs_set_back_text", ""); //display a null back button
        // Request code 577 is handled in onActivityResult.
        startActivityForResult(intent, 577);
    }

    /**
     * Needs the view created in onCreateView. Calls made earlier, such as from onCreate, are
     * dropped, and onResume starts the scan instead. Each decodeSingle call delivers at most one
     * result.
     */
    private void startScan() {
        if (getView() != null) {
            scannerView.initializeFromIntent(getActivity().getIntent());
            scannerView.decodeSingle(new QrScanCallback());
        }
    }

    class QrScanCallback implements BarcodeCallback {

        // posts the scanned content to the lookup service and parses the returned device info
        private void queryDeviceInfo(final String content) {
            // Runs on the thread pool so the HTTP call stays off the main thread; the returned
            // flag decides the path in onPostExecute.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    HttpURLConnection connection = null;
                    try {
                        String queryUrl = qrObject.getQueryUrl();
                        URL url = new URL(queryUrl);
                        JSONObject body = new JSONObject();
                        // The body carries the raw scanned text plus platform and app version,
                        // e.g. {"url": scanned text, "app_platform": "android", "app_version":
                        // version name}.
                        body.put("url", content);
                        body.put("app_platform", "android");
                        body.put("app_version", AppUtils.getAppVersionName(Application.getInstance()));
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        // Only the connect phase is limited, to 3 seconds; no read timeout is set
                        // here.
                        connection.setConnectTimeout(3000);
                        OutputStream outputStream = connection.getOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
                        writer.write(body.toString());
                        writer.flush();
                        writer.close();
                        outputStream.close();
                        // Any status other than 200, and any exception, yields FALSE so that
                        // onPostExecute can fall back to the QR parameters.
                        if (connection.getResponseCode() == 200) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                            StringBuilder response = new StringBuilder();
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                response.append(line + "\n");
                            }
                            reader.close();
                            deviceInfoJson = response.toString();
                            // deviceInfo and deviceInfoJson are written on the worker thread and
                            // read in onPostExecute on the main thread.
                            deviceInfo = new Gson().fromJson(deviceInfoJson, DeviceImageInfo.class);
                            return Boolean.TRUE;
                        }
                        return Boolean.FALSE;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return Boolean.FALSE;
                    } finally {
                        if (connection != null) {
                            // Released on every exit, whether the request succeeded, failed or
                            // threw.
                            connection.disconnect();
                        }
                    }
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // The fragment may have been detached during the request; in that case the
                    // result is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    if (success) {
                        handleQrType();
                    } else if (QrPayloadParser.isValidPayload(qrParams)) {
                        deviceInfo = null;
                        handleDeviceType();
                    } else {
                        guideListener.onNoValidSsid();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            String content = result.getText();
            Map<String, String> params = QrPayloadParser.parseUrl(content);
            // Replaced on every scan, even with null, so later steps always use the latest code.
            qrParams = params;
            if (params != null && params.containsKey("softap_ssid")) {
                softApSsid = DeviceImageFiles.getSoftApSsid(params);
            }
            // The lookup runs even if the text is not a parseable URL; the server's answer, or
            // onNoValidSsid, then decides.
            queryDeviceInfo(content);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    }

    public void setListener(SetupWizardController listener) {
        guideListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Analytics.sendEvent("guide", "set wifi", "bt");
                showCheckNetwork();
            }
        } else if (requestCode == 577) {
            String ssid2 = DeviceImageFiles.getCurrentSsid(getActivity());
            if (ssid2 != null && qrParams != null) {
                if (ssid2.equals(DeviceImageFiles.getSsid(qrParams))) {
                    showConnectedStatus();
                    return;
                }
            }
            showConnectPrompt();
        } else if (requestCode == 576) {
            // Location is checked again because the user may return from settings without enabling
            // it.
            if (isLocationEnabled()) {
                requestPermissions();
            } else {
                guideListener.onNoValidSsid();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        guideListener.goBack();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isLocationEnabled()) {
            showLocationPermissionDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog may outlive the fragment, so settings are opened only while it is
                    // attached.
                    if (isAdded()) {
                        Intent locationIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(locationIntent,
                                576);
                    }
                }
            });
        } else {
            requestPermissions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initViews, so the receiver lives from view creation until
        // the fragment is destroyed.
        getActivity().unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with resume in onResume so the camera stops while the fragment is not in the
        // foreground.
        scannerView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.resume();
        // Restarts decoding each time the fragment resumes, which covers permissions that were
        // granted before the view existed.
        startScan();
    }

    private int getLayoutId() {
        return R.layout.layout_scan_qrcode;
    }
}
