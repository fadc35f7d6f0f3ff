/*
 * Device controller for devices reached as a client. handleEvent records the device, sets the logo
 * and connection-type icons, and refreshes the header and menu. If air control is enabled, it
 * creates a JsonRpcClient with a primary and a secondary listener and sends the device
 * description, and setup continues when the primary listener gets onServicesReady; otherwise setup
 * runs at once. Both paths end in openWithoutConnection, which posts the final setup to the
 * activity's handler. Whether connectionHelper is set decides the feature and option flags, stream
 * requests in onStart and onStop, and where labels come from; refresh releases it.
 */
package com.teltetix.iezvu.mode2;

import android.os.Bundle;
import android.widget.ImageView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.config.DeviceFlags;
import com.teltetix.iezvu.product.ProductTypes;
import com.teltetix.iezvu.helper.JsonRpcClient;
import com.teltetix.iezvu.helper.JsonRpcClient.StreamRequestReply;
import com.teltetix.iezvu.service.ServiceBitmask;
import com.teltetix.iezvu.widget.HostRequestDialogListener;

import java.util.HashMap;

public class ClientMode extends AbstractDeviceController {
    /**
     * Set from the device name in handleEvent; nothing in this class reads it.
     */
    private String deviceName = "";
    /**
     * Non-null only after handleEvent has handled an air-control device, and null again after
     * refresh.
     */
    private JsonRpcClient connectionHelper = null;
    /**
     * Set in handleEvent; getLogoResource and the fallback in getLabels read it, so both need
     * handleEvent to have run first.
     */
    private DeviceInfo deviceInfo = null;
    /**
     * Optional receiver for stream requests and results; while it is null, RequestCallbacks drops
     * them.
     */
    private HostRequestListener hostListener = null;
    
    @Override
    public void start() {
        getMainActivity().showPage(getMainActivity().homePage);
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    /**
     * Primary client listener: it continues setup once services are ready, closes the activity on
     * disconnect and forwards stream traffic to hostListener.
     */
    private class RequestCallbacks implements JsonRpcClient.ClientListener {
        
        @Override
        public void onServicesReady() {
            openWithoutConnection();
        }
    
        @Override
        public void onDisconnected(int reason, String id) {
            // The activity finishes on any disconnect, whatever the reason code or id.
            getMainActivity().finish();
        }
    
    
        @Override
        public void onStreamRequest(String hostname, String ip, StreamRequestReply reply) {
            if(hostListener != null){
                hostListener.onHostRequest(hostname, ip, reply);
            }
        }
    
        @Override
        public void onStreamResult(String result) {
                if(hostListener != null){
                    hostListener.onMessage(result);
                }            
        }
        
    }

    private int getLogoResource() {                
        // Matched case-insensitively against the product type keys; a missing or unmatched type
        // falls through to the generic logo.
        String type = deviceInfo.getParameter("type");
        
        if(type != null){
            if(type.equalsIgnoreCase(ProductTypes.keyMusic)){
                return R.drawable.logo_ezcast_music;
            }
            
            if(type.equalsIgnoreCase(ProductTypes.keyCar)){
                return R.drawable.logo_ezcast_car;
            }

            if(type.equalsIgnoreCase(ProductTypes.keyLite)){
                return R.drawable.logo_ezcast_lite;
            }
            
        }
        
        return R.drawable.logo_ezcast;
    }

    @Override
    public int getDeviceRank(DeviceInfo deviceInfo) {
        return 511;
    }

    @Override
    public String getDeviceLabel(DeviceInfo deviceInfo) {
        return deviceInfo.getClass().toString();
    }

    private int getConnectionModeIcon(DeviceInfo deviceInfo) {
        // Direct connection is checked first, so a direct device whose type is "wire" still gets
        // the direct icon.
        if(AppUtils.isDirectConnection(deviceInfo)){
            return R.drawable.direct_mode;
        }
        
        String type = deviceInfo.getParameter("type");
        if(type != null) {
            // Unlike the logo lookup, this comparison is case-sensitive: "Wire" gives the client
            // icon.
            if(type.equals("wire")) {
                return R.drawable.wire_mode;
            }                
        }
        return R.drawable.client_mode;
    }

    @Override
    public void handleEvent(Object event) {
        final DeviceInfo deviceInfo = (DeviceInfo) event;
        deviceName = deviceInfo.getName();
        
        getMainActivity().selectDevice(deviceInfo);
        this.deviceInfo = deviceInfo;
        
        // findViewById returns null if the current layout lacks this view, and the next line would
        // then throw.
        ImageView logo = (ImageView) getMainActivity().findViewById(R.id.ez_cast2_logo);
        logo.setImageResource(getLogoResource());
        
        setConnectionTypeIcon(getConnectionModeIcon(deviceInfo));                            
        getMainActivity().refreshHeader();
        getMainActivity().refreshMenu();        

        // Without air control, no JSON-RPC client is created and setup finishes straight away.
        if(ServiceBitmask.isAirControlEnabled(deviceInfo))
        {
            connectionHelper = JsonRpcClient.create(deviceInfo, getMainActivity());
            connectionHelper.setListener(new RequestCallbacks());
            // The secondary listener handles stream requests by showing the host request dialog
            // and passes stream results to MediaPlayerManager.
            connectionHelper.setSecondaryListener(new JsonRpcClient.ClientListener(){

                @Override
                public void onServicesReady() {
                    
                }
            
                @Override
                public void onDisconnected(int reason, String id) {
                }
            

                @Override
                public void onStreamRequest(String hostname, String ip, final StreamRequestReply reply) {
                    // The dialog reads these keys: host name, IP address, and a flag asking for
                    // full screen.
                    Bundle data = new Bundle();
                    data.putString("com.teltetix.iezvu.widget.HostRequestDialog.hostname", hostname);            
                    data.putString("com.teltetix.iezvu.widget.HostRequestDialog.ip", ip);
                    data.putBoolean("com.teltetix.iezvu.widget.HostRequestDialog.requestfullscreen", true);
                    
                    // The listener is installed before the dialog is shown, so its buttons already
                    // have a handler when they appear.
                    MediaPlayerManager.getInstance().setHostRequestListener(new HostRequestDialogListener() {
                        @Override
                        public void onShow(){
                        }
                        
                        @Override
                        public void onAllow(){
                            // On allow, the reply is sent first, then the dialog and listener are
                            // cleared, and only after that does playback enter full screen.
                            reply.answerRequestStreamFullScreen("allow");
                            MediaPlayerManager.getInstance().dismissHostRequestDialog(getMainActivity());
                            MediaPlayerManager.getInstance().setHostRequestListener((HostRequestDialogListener) null);
                            MediaPlayerManager.getInstance().enterFullScreen();
                        }
                
                        @Override
                        public void onDeny(){
                            // Deny sends the reply and clears the dialog the same way, but does
                            // not enter full screen.
                            reply.answerRequestStreamFullScreen("deny");
                            MediaPlayerManager.getInstance().dismissHostRequestDialog(getMainActivity());
                            MediaPlayerManager.getInstance().setHostRequestListener((HostRequestDialogListener) null);
                        }
                    });
                    
                    MediaPlayerManager.getInstance().showHostRequestDialog(getMainActivity(), data);                    
                }
            
                @Override
                public void onStreamResult(String result) {
                    // Results are dropped if MediaPlayerManager has no message listener at that
                    // moment.
                    MediaPlayerManager.MessageListener listener = MediaPlayerManager.getInstance().getMessageListener();
                    if(listener != null){
                        listener.onMessage(result);
                    }
                }
            
            });
            // No setup is done here; it resumes when RequestCallbacks.onServicesReady calls
            // openWithoutConnection.
            connectionHelper.sendSetDeviceDescription();
        }        
        else
        {
            openWithoutConnection();
        }
                    
    }

    private void setConnectionTypeIcon(int icon) {
        ImageView connection_type_img = (ImageView) getMainActivity().findViewById(R.id.connection_type_img);
        connection_type_img.setImageResource(icon);
    }

    @Override
    public boolean isFeatureEnabled() {
        if (connectionHelper != null) {
            // True only when the role is exactly "host"; a null role would throw
            // NullPointerException.
            return (connectionHelper.getRole().compareTo("host") == 0);
        }
        // Without a client, the base class decides.
        return super.isFeatureEnabled();
    }

    @Override
    public boolean isOptionEnabled() {
        // Options are on exactly while a JSON-RPC client exists.
        if(connectionHelper != null) {
            return true;
        }
        return false;
    }
    
    @Override
    public void onStart() {
        if(connectionHelper != null){
            // onStart asks for the stream and onStop cancels it; both do nothing when there is no
            // client.
            connectionHelper.sendRequestStream();
        }
    }
    
    @Override
    public void onStop() {
        if(connectionHelper != null){
            connectionHelper.sendCancelRequestStream();
        }
    }
    
    @Override
    public String getTitle() {
        return DeviceFlags.getTypeParameter();
    }

    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getLabels() {
        // Uses the service list the client reports when there is one; otherwise the services are
        // derived from the device's bitmask, using the deviceInfo stored by handleEvent.
        return connectionHelper != null? connectionHelper.getServices(): ServiceBitmask.getEnabledServices(deviceInfo, this);        
    }
    
    /**
     * Passing null stops forwarding; the requests are then silently dropped.
     */
    public void setHostListener(HostRequestListener l){
        hostListener = l;
    }
    
    public interface HostRequestListener {
        void onMessage(String message);
        void onHostRequest(String hostname, String ip, StreamRequestReply r);
    }

    /**
     * Called on both paths, directly without air control and from onServicesReady with it; it ends
     * setup by showing the home page and starting the activity's own ControlEvent.
     */
    private void openWithoutConnection(){
        // finish the setup on the activity's handler
        getMainActivity().pendingTask = new Runnable() {
            @Override
            public void run() {
                getMainActivity().refreshControls();
                getMainActivity().showPage(getMainActivity().homePage);
                getMainActivity().initControl();
                getMainActivity().initDisplay();
                getMainActivity().getControlEvent().start();
    
                // Clearing the field marks that no setup task is pending any more.
                getMainActivity().pendingTask = null;
            }
        };
        getMainActivity().handler.post(getMainActivity().pendingTask);
    }

    @Override
    public void refresh(){
        if(connectionHelper != null){
            // The client is released and then nulled, so the flags, labels and stream calls fall
            // back to their client-less behaviour.
            connectionHelper.release();
            connectionHelper = null;
        }
    }

    @Override
    public void connect(DeviceInfo deviceInfo) {
    }
}
