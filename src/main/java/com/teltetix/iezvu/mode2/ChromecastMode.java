/*
 * Device controller for Chromecast targets. handleEvent takes the chosen DeviceInfo, remembers it
 * and selects it on the main activity, closes the device list dialog and starts the connection. It
 * then posts a task to the activity's handler that initializes control and display and starts a
 * new ControlEvent. Display and connection listeners are registered through attachDisplay so that
 * a remote disconnect request or a connection failure tears the link down. The title, service
 * labels and rank are fixed values, and connect only calls showPromoteFragment.
 */
package com.teltetix.iezvu.mode2;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.ezdisplay.activity.ExceptionAlertDialogFragment;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.devicelist.DeviceListDialog;
import com.teltetix.iezvu.service.ServiceBitmask;

import java.util.HashMap;

public class ChromecastMode extends AbstractDeviceController {
    /**
     * Cleared by start and set to the handled device in connectChromecast; no method of this class
     * reads it.
     */
    private DeviceInfo device;

    @Override
    public void start() {
        setDevice(null);    }

    
    private void setDevice(DeviceInfo device){
        this.device = device;
    }
    
    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }
 
    @Override
    public String getTitle() {
        // Returns a type parameter fragment rather than display text; ClientMode supplies
        // DeviceFlags.getTypeParameter() in the same place.
        return "&type=chromecast";
    }

    // maps each service to its name
    @SuppressWarnings("serial")
    private class ServiceMap extends HashMap<ServiceBitmask.ServiceType, String> {
        /**
         * Keys by service type with the service's own name as value; adding a type again just
         * overwrites the same entry.
         */
        public void addService(ServiceBitmask.ServiceType s) {
           put(s, s.getServiceName());
        }
    }


    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getLabels() {
        // A new map of 13 services is built on each call; being a HashMap, it keeps no insertion
        // order for callers.
        ServiceMap services = new ServiceMap();
        services.addService(ServiceBitmask.ServiceType.SERVICE_PHOTO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_CAMERA);
        services.addService(ServiceBitmask.ServiceType.SERVICE_MUSIC);
        services.addService(ServiceBitmask.ServiceType.SERVICE_VIDEO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_DOCUMENT);
        services.addService(ServiceBitmask.ServiceType.SERVICE_WEB);
        services.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_VIDEO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE);
        services.addService(ServiceBitmask.ServiceType.SERVICE_COMMENT);
        services.addService(ServiceBitmask.ServiceType.SERVICE_UPDATE);
        services.addService(ServiceBitmask.ServiceType.SERVICE_EZCHANNEL);
        services.addService(ServiceBitmask.ServiceType.SERVICE_SHOPPING);
        services.addService(ServiceBitmask.ServiceType.SERVICE_APPS);
        return services;
    }

    @Override
    public int getDeviceRank(DeviceInfo deviceInfo) {
        // Every device gets the same rank, whatever deviceInfo holds.
        return 511;
    }

    @Override
    public String getDeviceLabel(DeviceInfo deviceInfo) {
       // The label depends only on the DeviceInfo implementation class, so all devices of one
       // class share it; a null argument throws NullPointerException.
       return deviceInfo.getClass().toString();
    }

    @Override
    public void handleEvent(Object event) {
        // Any event that is not a DeviceInfo throws ClassCastException here; a null event passes
        // the cast and fails only when it is later dereferenced.
        final DeviceInfo deviceInfo = (DeviceInfo) event;

        // The connection is set up before the listeners are attached, so the listeners refer to a
        // device that is already selected.
        connectChromecast(deviceInfo);
        listenForCastEvents(deviceInfo);
    }

    private void connectChromecast(final DeviceInfo deviceInfo) {
        setDevice(deviceInfo);

        getMainActivity().selectDevice(deviceInfo);

        //hide the device selection dialog
        DeviceListDialog dialog = (DeviceListDialog) getMainActivity().getFragmentManager().findFragmentByTag(DeviceListDialog.class.toString());
        // The dialog is dismissed only if it exists, is showing, and the activity is in the
        // foreground; otherwise it is left as it is.
        if(dialog != null && dialog.isVisible() && !getMainActivity().isInBackground()){
            dialog.dismiss();
        }

        getMainActivity().refreshControls();

        // Created now, but started only inside the posted task, after control and display are
        // initialized.
        final ControlEvent controlEvent = new ControlEvent(deviceInfo, getMainActivity());
        // Takes the id from the "deviceid" parameter; if the device lacks that parameter, whatever
        // getParameter returns is passed through.
        getMainActivity().setDeviceId(deviceInfo.getParameter("deviceid"));
        getMainActivity().startConnection();

        //finish the setup on the activity's handler
        getMainActivity().pendingTask = new Runnable() {
            public void run() {
                getMainActivity().initControl();
                getMainActivity().initDisplay();
                controlEvent.start();
                getMainActivity().pendingTask = null;
            }
        };
        // Posting queues the setup, so it runs on the handler after this method and
        // startConnection have returned.
        getMainActivity().handler.post(getMainActivity().pendingTask);
    }

    private void listenForCastEvents(DeviceInfo deviceInfo) {
        attachDisplay(new DisplayApi.DisplayListener(){
            @Override
            public void roleDidChange(DisplayApi api, DisplayApi.Role role) {

            }

            @Override
            public void remoteRequestToStopDisplaying(DisplayApi api) {

            }

            @Override
            public void remoteRequestToStartDisplaying(DisplayApi api, int x, int y) {

            }

            @Override
            public void remoteRequestToDisconnect(DisplayApi api) {
                // A null api is ignored, so the listener never dereferences a missing display.
                if(api != null) {
                    api.disconnect();
                }
            }

            @Override
            public void positionDidChange(DisplayApi api, int x, int y) {

            }
        }, new ConnectionManager(){
            @Override
            public void onConnectionFailed(Api api, Exception e) {
                if(api != null){
                    api.disconnect();
                    // The error dialog appears only while the activity has window focus; otherwise
                    // the failure ends with the disconnect alone.
                    if(getMainActivity().hasWindowFocus()){
                        ExceptionAlertDialogFragment.newInstance("disconnected from ChromeCast", e).show(getMainActivity().getFragmentManager(), "ExceptionAlertDialogFragment");
                    }
                }
            }
        }, deviceInfo);
    }

    @Override
    public void connect(DeviceInfo deviceInfo) {
        // connect opens no link itself; it only hands the device to showPromoteFragment.
        showPromoteFragment(deviceInfo);
    }
}
