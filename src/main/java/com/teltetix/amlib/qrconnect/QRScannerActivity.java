/*
 * Scans a QR or CODE_39 code with the camera, parses it into a key/value map and tries to join the
 * Wi-Fi network it names. If the intent's custom object carries an OTA URL, a background task
 * first fetches vendor JSON and a device image into a cache file, and connectWifi runs once that
 * task ends, whatever its outcome. Below Android Q the network is added and enabled directly, and
 * NetworkChangeReceiver reports success or failure through the callback set in onCreate. On Q and
 * later a network suggestion is registered and the user is sent to pick the network by hand. The
 * outcome reaches the caller through setResult codes: RESULT_OK with the soft AP SSID and device
 * JSON, 2 and 4 from the option buttons, 3 for cancel. Location and camera permissions must be
 * granted before scanning starts.
 */
package com.teltetix.amlib.qrconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltetix.amlib.view.GifImageView;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.widget.ConnectStatusAnimator;

import app.device.DeviceImageInfo;

import app.qrconnect.DeviceImageFiles;
import com.teltetix.ezcastpro.R;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

public class QRScannerActivity extends AppCompatActivity {

    /**
     * Camera scanner view; paused and resumed with the activity and offered key events before
     * default handling.
     */
    private DecoratedBarcodeView barcodeView;
    private ConnectStatusAnimator statusView;

    //由Intent传入的参数类转为Qrcode使用的类
    private QrCustomObject customObject;

    /**
     * Parsed payload of the last valid scan; null until one arrives, which the receiver callbacks
     * and onActivityResult check before using it.
     */
    private Map<String, String> scanResult;
    /**
     * Vendor JSON body from the OTA request; stays empty when no OTA URL is configured or the
     * request fails, and is put into the result intent as-is.
     */
    private String deviceInfoJson = "";

    /**
     * Built with the activity so onCreate can set its callback before registering it; onDestroy
     * unregisters it.
     */
    private NetworkChangeReceiver networkReceiver= new NetworkChangeReceiver();

    //显示连接失败页面,参数代表是否显示重新连接页
    private void showScanFailed(boolean showRetry){
        // View changes are posted with runOnUiThread so the method can be called from callbacks
        // off the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.scan_layout).setVisibility(View.GONE);
                findViewById(R.id.failed_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.status_layout).setVisibility(View.GONE);

                // The retry button is only made visible here, never hidden, so it keeps whatever
                // state the layout gave it when showRetry is false.
                if(showRetry)
                    findViewById(R.id.pick_wifi_button).setVisibility(View.VISIBLE);

                ImageView img=findViewById(R.id.failed_image);
                // Tapping the failure image ends the flow with cancel code 3.
                img.setImageResource(customObject.getFailedImage());
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelWithResult();
                    }
                });
            }
        });
    }

    /**
     * initializeFromIntent reads scanner settings from the launching intent; decodeSingle delivers
     * one result, so a rejected payload leads to the failure page instead of rescanning.
     */
    private void startScanning(){
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Map<String,String> qrcodeinfo = QrPayloadParser.parseUrl(result.getText());
                // An invalid payload shows the failure page without a retry button and leaves
                // scanResult untouched.
                if(!QrPayloadParser.isValidPayload(qrcodeinfo)){
                    showScanFailed(false);
                    return;
                }
                // Stored before any network work because the status screens, receiver callbacks
                // and final result all read the SSIDs from it.
                scanResult = qrcodeinfo;

                // A non-empty OTA URL routes through the vendor lookup first; otherwise the device
                // connects right away.
                if(!customObject.getOtaUrl().isEmpty()){
                    requestVendorInfo(qrcodeinfo);
                }else {
                    connectWifi(qrcodeinfo);
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }

            // Runs on the thread pool; onPostExecute calls connectWifi whatever the task returned,
            // so a failed vendor or image request never blocks connecting.
            private void requestVendorInfo(final Map<String,String> qrcodeinfo){

                new AsyncTask<Void, Void, Boolean>(){

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        HttpURLConnection connection;

                        String url;
                        try{
                            //取图標前先刪除舊的檔案
                            deleteDeviceInfoFile();

                            //传送设备品牌型号信息
                            String vendorInfo=DeviceImageFiles.getVendor(qrcodeinfo);
                            // The base URL is concatenated directly, so it must already end with
                            // '?' or '&'; a base ending in '?' yields ...?ota_vendor=<encoded
                            // vendor>.
                            url = customObject.getOtaUrl() + "ota_vendor=";
                            // Encoded as UTF-8 form data, so a space in the vendor string becomes
                            // '+'.
                            url += URLEncoder.encode(vendorInfo, "utf-8");

                            URL uri = new URL(url);

                            connection = (HttpURLConnection) uri.openConnection();

                            connection.setRequestMethod("GET");

                            // Only the connect timeout is set; reading the body has no timeout of
                            // its own here.
                            connection.setConnectTimeout(3000);

                            // Any non-200 response falls through to return false with
                            // deviceInfoJson unchanged.
                            if ( connection.getResponseCode() == 200 )
                            {
                                InputStream input;

                                input = connection.getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(input,"utf-8"));
                                StringBuilder builder = new StringBuilder();
                                String line = "";

                                try {
                                    while ( (line = reader.readLine()) != null )
                                    {
                                        // readLine strips line terminators, so each line gets "\n"
                                        // back, including a trailing one after the last line.
                                        builder.append(line + "\n");
                                    }
                                } finally {
                                    reader.close();
                                    connection.disconnect();
                                }

                                // Saved before the image download, so the JSON still goes back to
                                // the caller if the download fails.
                                deviceInfoJson = builder.toString();
                                return downloadImage(deviceInfoJson);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        // The Boolean result is ignored; connecting proceeds either way.
                        connectWifi(qrcodeinfo);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        });
    }

    /**
     * Shown when the receiver reports joining the scanned network; the failure layout is hidden
     * too, since the error page may already be showing.
     */
    private void showConnectSuccess(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //顯示連線動畫
                statusView.setIcons(R.drawable.wifi_connected,R.drawable.static_wifi_connecting);
                // The format resource comes from the custom object and is filled with the scanned
                // SSID.
                String fmt = getString(customObject.getConnectedFormat(),DeviceImageFiles.getSsid(scanResult));
                ((TextView)findViewById(R.id.status_title)).setText(fmt);
                ((TextView)findViewById(R.id.device_name_text)).setText(DeviceImageFiles.getSoftApSsid(scanResult));
                findViewById(R.id.failed_layout).setVisibility(View.GONE);
                findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
                // The done button finishes with RESULT_OK and the result extras.
                Button btn = findViewById(R.id.done_button);
                btn.setText(customObject.getDoneText());
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult();
                    }
                });
            }
        });
    }

    /**
     * Swaps the scan view for the status view and fills the connecting title from the scanned
     * SSID.
     */
    private void showConnecting(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.scan_layout).setVisibility(View.GONE);
                findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
                String fmt = getString(customObject.getConnectingFormat(),DeviceImageFiles.getSsid(scanResult));
                ((TextView)findViewById(R.id.status_title)).setText(fmt);
                ((TextView)findViewById(R.id.device_name_text)).setText(DeviceImageFiles.getSoftApSsid(scanResult));
                //顯示連線動畫
                statusView.setIcons(R.drawable.wifi_connecting,R.drawable.static_wifi_connecting);
            }
        });
    }

    /**
     * Only the cached device image file is removed; deviceInfoJson is not reset here.
     */
    private void deleteDeviceInfoFile(){
        File file = DeviceImageFiles.getCachedImageFile(this);
        if ( file.exists() )
        {
            file.delete();
        }
    }

    //取消流程
    private void cancelWithResult(){
        // Code 3 marks cancellation, distinct from 2 (option), 4 (wire option) and RESULT_OK.
        setResult(3);
        finish();
    }

    //完成设置流程
    private void finishWithResult(){
        Intent intent = new Intent();
        // The caller reads these two keys: the device's soft AP SSID and the raw vendor JSON,
        // which may be empty.
        intent.putExtra("qrcode.result.key", DeviceImageFiles.getSoftApSsid(scanResult));
        intent.putExtra("qrcode.result.deviceinfo", deviceInfoJson);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Already being on the scanned SSID skips all Wi-Fi configuration; the match is exact string
     * equality, so getCurrentSsid and getSsid must return the same form.
     */
    private void connectWifi(final Map<String,String> qrcodeinfo){
        String sc = DeviceImageFiles.getCurrentSsid(this);
        if(sc!=null && sc.equals(DeviceImageFiles.getSsid(qrcodeinfo))){
            showConnectedStatus();
            return;
        }

        showConnecting();

        //連接wifi
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = DeviceImageFiles.getSsid(qrcodeinfo);
        // WifiConfiguration expects an ASCII passphrase wrapped in double quotes, hence the quoted
        // form here and the plain one for the suggestion builder.
        conf.preSharedKey = DeviceImageFiles.getPasswordQuoted(qrcodeinfo);
        // From Android Q apps can no longer add and enable networks themselves, so a network
        // suggestion is registered instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            //建立wifi network suggestion
            WifiNetworkSuggestion suggestion=new WifiNetworkSuggestion.Builder()
                    .setSsid( DeviceImageFiles.getSsid(qrcodeinfo))
                    .setWpa2Passphrase(DeviceImageFiles.getWpa2Passphrase(qrcodeinfo))
                    .setIsAppInteractionRequired(true)
                    .build();

            final List<WifiNetworkSuggestion> suggestionsList = new ArrayList<WifiNetworkSuggestion>(){{
                add(suggestion);
            }};

            //add suggestions to wifiManager
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int status = wifiManager.addNetworkSuggestions(suggestionsList);
            // On a duplicate the suggestion is removed and added again so the current passphrase
            // replaces the earlier entry.
            if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
                wifiManager.removeNetworkSuggestions(suggestionsList);
                wifiManager.addNetworkSuggestions(suggestionsList);
            }

            //需要使用者手動連接wifi
            showScanFailed(true);

        }else {

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int netId = wifiManager.addNetwork(conf);

            if (netId == -1) { // 新增失敗時改用已存在的網路 id
                netId = DeviceImageFiles.findNetworkId(getApplicationContext(), conf.SSID);
            }

            // The timeout is handed to the receiver before connecting so it can report failure if
            // no matching connection follows.
            networkReceiver.setConnectTimeout(customObject.getConnectTimeout());
            // enableNetwork with attemptConnect true disables other configured networks, so the
            // device moves to the scanned one; the result arrives as a broadcast to
            // networkReceiver.
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
        }

    }

    /**
     * Opens the system Wi-Fi picker; the extras ask the settings screen for a button bar with an
     * OK label and an empty back label, and 4077 is matched in onActivityResult.
     */
    private void pickWifiNetwork(){
        Intent intent = new Intent();
        intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("extra_prefs_set_next_text", getString(android.R.string.ok));
        intent.putExtra("extra_prefs_set_back_text", "");
        startActivityForResult(intent,4077);
    }

    /**
     * Used when the device is already on the scanned network: both icons are the connected one and
     * the scan layout is hidden, unlike showConnectSuccess.
     */
    private void showConnectedStatus(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //顯示連線動畫
                findViewById(R.id.scan_layout).setVisibility(View.GONE);
                findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.failed_layout).setVisibility(View.GONE);
                statusView.setIcons(R.drawable.wifi_connected,R.drawable.wifi_connected);

                String fmt = getString(customObject.getConnectedFormat(),DeviceImageFiles.getSsid(scanResult));
                ((TextView)findViewById(R.id.status_title)).setText(fmt);
                ((TextView)findViewById(R.id.device_name_text)).setText(DeviceImageFiles.getSoftApSsid(scanResult));
                Button btn = findViewById(R.id.done_button);
                btn.setText(customObject.getDoneText());
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult();
                    }
                });
            }
        });
    }

    /**
     * Returns false for null JSON (Gson gives null for empty input), a missing or empty imgurl, or
     * a non-200 reply; otherwise it streams the body in 4096-byte chunks into the cache file and
     * returns true.
     */
    private boolean downloadImage(String deviceinfojson) throws IOException {
        Gson gson = new Gson();
        DeviceImageInfo devImageInfo = gson.fromJson(deviceinfojson, DeviceImageInfo.class);
        if ( devImageInfo != null ) {
            if ( devImageInfo.getImgurl() != null &&
                    !devImageInfo.getImgurl().isEmpty() ) {
                String url;
                url = devImageInfo.getImgurl();
                URL uri = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) uri.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(3000);

                if ( connection.getResponseCode() == 200 ) {
                    File file = DeviceImageFiles.getCachedImageFile(this);
                    InputStream input = connection.getInputStream();
                    try {
                        // FileOutputStream truncates an existing file, so a new download replaces
                        // the old image completely.
                        OutputStream output = new FileOutputStream(file);
                        try {
                            byte[] buf = new byte[4096];
                            int read;
                            while ((read = input.read(buf)) != -1) {
                                output.write(buf, 0, read);
                            }
                        } finally {
                            output.close();
                        }
                    } finally {
                        // The output is closed before the input and the connection, and both
                        // closes run even if a write throws.
                        input.close();
                        connection.disconnect();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skipped while the activity is finishing, since a dialog cannot be shown on an activity that
     * is going away.
     */
    private void showErrorDialog(String message){
        if(isFinishing())
            return;

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message);
        b.setTitle(android.R.string.dialog_alert_title);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the error returns to the failure page without a retry button.
                showScanFailed(false);
                dialog.dismiss();
            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4077 ) {
            //已連上掃描到的wifi則顯示連線狀態
            String sc=DeviceImageFiles.getCurrentSsid(QRScannerActivity.this);
            if(sc!=null && scanResult!=null && sc.equals(DeviceImageFiles.getSsid(scanResult))){
                showConnectedStatus();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_scanner);

        QrCustomObject.CustomObjectParcelable custotobjParc = getIntent().getParcelableExtra("qr.custom.object.bundle.key");
        customObject = new QrCustomObject(custotobjParc);
        barcodeView = findViewById(R.id.barcode_scanner);

        if(customObject.isOptionVisible()){
            findViewById(R.id.option_button).setVisibility(View.VISIBLE);
        }

        if( customObject.isWireOptionVisible() ){
            findViewById(R.id.wire_option_button).setVisibility(View.VISIBLE);
        }

        ImageView imgStatus =  findViewById(R.id.status_image);
        GifImageView gifView = findViewById(R.id.status_gif);
        statusView = new ConnectStatusAnimator(gifView,imgStatus);

        //设定条码格式
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));

        //建立接收wifi连接状态callback
        networkReceiver.setCallback(new NetworkChangeReceiver.Callback() {
            @Override
            public void onFailure() {
                // Cleared before the dialog so repeated failure broadcasts raise only one dialog.
                networkReceiver.setCallback(null);

                //连接失败,显示错误脱窗 ， callback: showScanFailed
                String msg=getString(customObject.getFailedFormat(),DeviceImageFiles.getSoftApSsid(scanResult));
                showErrorDialog(msg);
            }
            @Override
            public void onSuggestionConnected(WifiNetworkSuggestion net) {
                if(scanResult==null)
                    return;
                // A substring test on the suggestion's text form; any suggestion whose text
                // contains the scanned SSID counts as a match.
                if(net.toString().contains(DeviceImageFiles.getSsid(scanResult))){
                    networkReceiver.setCallback(null);
                    QRScannerActivity.this.showConnectSuccess();
                }
            }

            @Override
            public void onSuccess(String ssid) {
                if(scanResult==null)
                    return;
                // Exact equality, so the SSID the receiver passes must have the same form as
                // getSsid returns.
                if(DeviceImageFiles.getSsid(scanResult).equals(ssid)){
                    networkReceiver.setCallback(null);
                    QRScannerActivity.this.showConnectSuccess();
                }
            }
        });

        //注册wifi连接改变后收callback wifi connected broadcast receiver
        IntentFilter filter = new IntentFilter();
        // This action string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION.
        filter.addAction("android.net.wifi.STATE_CHANGE");
        //注册wifi network suggestion callback
        filter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        // Registered before the permission checks, so the receiver is active while permission
        // dialogs are pending; onDestroy unregisters it unconditionally.
        registerReceiver(networkReceiver,filter);

        findViewById(R.id.pick_wifi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickWifiNetwork();
            }
        });

        //需要精准的定位权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Fine and coarse location requests share code 2008 and are handled the same way.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2008);
            return;
        }

        //需要相机权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1001);
            return;
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2008);
            return;
        }

        // Reached only when all three permissions were already granted at creation.
        startScanning();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles a key first; only keys it declines reach the default handling.
        return (barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
    }

    /**
     * Returns result code 2 with no intent data.
     */
    public void onOptionClick(View v){
        setResult(2);
        finish();
    }

    /**
     * Returns result code 4 with no intent data.
     */
    public void onWireOptionClick(View v){
        setResult(4);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera stops with the activity; onResume restarts it.
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // an interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 1001:{
                // 0 is PERMISSION_GRANTED; only the first entry is read because each request asks
                // for a single permission.
                if (grantResults[0] == 0) {
                    startScanning();
                } else {
                    cancelWithResult();
                }
                return;
            }
            // A location grant moves on to the camera check; coarse location is not checked again
            // here, and a denial cancels with code 3.
            case 2008:{
                if (grantResults[0] == 0) {
                    //取得权限再次拿权限
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1001);
                        return;
                    }
                    //已有相机权限,直接开始扫描
                    startScanning();

                } else {
                    cancelWithResult();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera that onPause stopped.
        barcodeView.resume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
