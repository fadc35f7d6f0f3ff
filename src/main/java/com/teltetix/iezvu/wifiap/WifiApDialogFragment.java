/*
 * Lets the user enter a hotspot SSID and password, sends them to the cast device through an HTTP
 * GET carrying the encrypted password, and after a reply applies the hotspot locally. The click
 * handler builds the URL, reports start through ConnectCallback, registers the fragment as an
 * observer with the host activity, and runs the request asynchronously. On success, Android O and
 * later hand off to a tethering request, while older versions write and enable the hotspot
 * configuration and report success.
 */
package com.teltetix.iezvu.wifiap;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import app.host.StatusObservable;

import app.net.ssl.SslTrust;

import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.whitebyte.wifihotspotutils.WifiApManager;

import app.common.EzCastUrls;

import com.teltetix.iezvu.AppUtils;
import app.util.UsbTethering;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class WifiApDialogFragment extends DialogFragment implements StatusObservable {

    /**
     * setConnectCallback must be called before the dialog's buttons are used, because every click
     * path calls these methods without a null check.
     */
    public interface ConnectCallback {
        void onConnectStarted();
        void onConnectSucceeded();
        void onConnectFailed(); 
    }

    private ConnectCallback connectCallback;
    /**
     * Set in onAttach only when the activity implements StatusObservable; otherwise observer calls
     * do nothing.
     */
    private StatusObservable activityListener;

   private String buildSetHotspotUrl(DeviceInfo deviceInfo, String ssid, String psk) {
        final String API_PATH = "cgi-bin/set_hotspot_ap.cgi";
        String url = "";
        String result = EzCastUrls.getDeviceBaseUrl(deviceInfo);
        // Returns null when the device has no base URL, and the empty string when the SSID is
        // empty.
        if(result.isEmpty()){
        	return null;
        }

        if (!ssid.isEmpty()) {
            // The password is sent to the device in encrypted form
            String encryptedPsk =AppUtils.encrypt(psk, "<PSK_ENCRYPTION_KEY>", "AES/CBC/PKCS5Padding");
            // Line breaks in the encrypted text would be URL-encoded into the psk parameter, so
            // they are stripped to send one unbroken value.
            if (encryptedPsk.contains("\n"))
                encryptedPsk = encryptedPsk.replace("\n", "");
            try {
                // Both values are URL-encoded as UTF-8 so spaces and symbols in the SSID or
                // encrypted key survive in the query string.
                String parameters = "ssid=" + java.net.URLEncoder.encode(ssid, "utf-8")
                        + "&psk=" + java.net.URLEncoder.encode(encryptedPsk, "utf-8");
                url = result+API_PATH + "?" + parameters;
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            	return null;
            }
        }
        return url;
    }

    @Override
    public void addObserver(StatusObservable o) {
        if(activityListener!=null)
            activityListener.addObserver(o);
    }

    public void setConnectCallback(ConnectCallback callback){  
    	connectCallback = callback;  
    }
    @Override
    public void removeObserver(StatusObservable o) {
        if(activityListener!=null)
            activityListener.removeObserver(o);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities that do not implement the interface are accepted, but observer registration
        // is then ignored.
        if(activity instanceof StatusObservable)
            activityListener = (StatusObservable)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View view =  inflater.inflate(R.layout.wifiap_dialogfragment, container, false);

        final EditText ssidInput = (EditText) view.findViewById(R.id.ssid_input);
        final EditText passwordInput = (EditText) view.findViewById(R.id.password_input);
        final ImageButton connectButton = (ImageButton) view.findViewById(R.id.connect_button);
        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.cancel_button);

        getDialog().setTitle("3G/4G");

        final WifiApManager wifiApManager = new WifiApManager(this.getActivity());
        // From Android O the current hotspot configuration is not read, so a hint is shown and the
        // fields start empty; earlier versions prefill them from the existing access point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById(R.id.wifiap_hint_text).setVisibility(View.VISIBLE);
        } else {
        	final WifiConfiguration configuration = wifiApManager.getWifiApConfiguration();
            ssidInput.setText(configuration.SSID);
            passwordInput.setText(configuration.preSharedKey);
        }

        connectButton.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) { 

                // Both fields must be filled, so buildSetHotspotUrl always receives a non-empty
                // SSID from this path.
                if (ssidInput.getText().toString().isEmpty() || passwordInput.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "SSID/Password can't be empty", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The fragment's arguments must carry the DeviceInfo under this key.
                DeviceInfo deviceInfo = getArguments().getParcelable("com.teltetix.wifiap.deviceinfobundle");
                String url = buildSetHotspotUrl(deviceInfo, ssidInput.getText().toString(), passwordInput.getText().toString());
                // Start is reported before the URL is checked, so a malformed URL is followed by
                // onConnectFailed.
                connectCallback.onConnectStarted();
                addObserver(WifiApDialogFragment.this);
                AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();

                try {
                    URL tempURL = new URL(url);
                    // For HTTPS URLs the client's certificate handling is adjusted by SslTrust
                    // before the request runs.
                    if(tempURL.getProtocol().toUpperCase().equals("HTTPS")){
                        SslTrust.trustAll(httpClient, tempURL);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // The observer added above is removed here so a failed start leaves no
                    // registration behind.
                    removeObserver(WifiApDialogFragment.this);
                    connectCallback.onConnectFailed();
                    return;
                }
                final String targetURL = url;
                httpClient.executeString(new AsyncHttpGet(targetURL), new AsyncHttpClient.StringCallback() {
                	final UsbTethering done = new UsbTethering(getActivity());
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse response, String s) {
                        if (e != null) {
                            // On a request error only failure is reported; the observer added for
                            // this request is not removed here.
                            connectCallback.onConnectFailed();
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            	// On Android O and later success is handed to the tethering
                            	// request with code 1002; this branch neither removes the observer
                            	// nor calls onConnectSucceeded.
                            	done.requestTethering(1002);
                            } else {
                                // Older versions copy the entered SSID and password into the
                                // current hotspot configuration and enable the access point with
                                // it.
                                WifiConfiguration newConfiguration = wifiApManager.getWifiApConfiguration();                    	
                                newConfiguration.SSID = ssidInput.getText().toString();
                                if(!passwordInput.getText().toString().isEmpty())
                                	newConfiguration.preSharedKey = passwordInput.getText().toString();
                                wifiApManager.setWifiApEnabled(newConfiguration, true);
                                removeObserver(WifiApDialogFragment.this);
                                connectCallback.onConnectSucceeded();                            	
                            }

                        }
                    }
                });
            }  
        });  

        cancelButton.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	// Cancel reports failure through the callback and does not dismiss the dialog
            	// itself.
            	connectCallback.onConnectFailed();
            }  
        });  

        getDialog().getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        return view;
    }

}
