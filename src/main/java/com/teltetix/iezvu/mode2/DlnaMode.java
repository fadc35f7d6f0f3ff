/*
 * Device controller for DLNA renderers. handleEvent casts the event to DeviceInfo, selects it,
 * closes the device list dialog, starts the connection, and posts a task to the activity's handler
 * that initializes control and display and starts a new ControlEvent. After posting, it registers
 * display and connection listeners through attachDisplay; a remote disconnect request or a
 * connection failure disconnects the api, and a failure also shows an error dialog while the
 * activity has focus. The title, nine service labels, rank 0 and a constant label are fixed;
 * connect only calls showPromoteFragment.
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

public class DlnaMode extends AbstractDeviceController {
    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void handleEvent(Object event) {
        // All work is in connectDevice; start, stop and pause do nothing for this mode.
        connectDevice(event);
    }

    // maps each service to its name
    @SuppressWarnings("serial")
    private class ServiceMap extends HashMap<ServiceBitmask.ServiceType, String> {
        public void addService(ServiceBitmask.ServiceType s) {
           put(s, s.getServiceName());
        }
    }

    @Override
    public String getTitle() {
        return "&type=dlna";
    }

    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getLabels() {
        // A fixed set of nine services, rebuilt on each call; photo, camera and document are not
        // in it.
        ServiceMap services = new ServiceMap();
        services.addService(ServiceBitmask.ServiceType.SERVICE_MUSIC);
        services.addService(ServiceBitmask.ServiceType.SERVICE_VIDEO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_WEB);
        services.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_VIDEO);
        services.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE);
        services.addService(ServiceBitmask.ServiceType.SERVICE_COMMENT);
        services.addService(ServiceBitmask.ServiceType.SERVICE_UPDATE);
        services.addService(ServiceBitmask.ServiceType.SERVICE_SHOPPING);
        services.addService(ServiceBitmask.ServiceType.SERVICE_APPS);
        return services;
    }

    @Override
    public int getDeviceRank(DeviceInfo deviceInfo) {
        // Every DLNA device gets rank 0, whatever it contains.
        return 0;
    }

    @Override
    public String getDeviceLabel(DeviceInfo deviceInfo) {
       // Returns the same constant string for every device; deviceInfo is not read, so null is
       // accepted.
       return "remotecontroller.dlna";
    }

    @Override
    public void connect(DeviceInfo deviceInfo) {
           // connect does not connect; it only calls showPromoteFragment with the device.
           showPromoteFragment(deviceInfo);
    }
    
    private void connectDevice(Object device) {
        // A non-DeviceInfo event throws ClassCastException; a null event passes the cast and fails
        // when it is dereferenced later.
        DeviceInfo deviceInfo = (DeviceInfo) device;
        getMainActivity().selectDevice(deviceInfo);

        // hide the device selection dialog
        DeviceListDialog dialog = (DeviceListDialog) getMainActivity().getFragmentManager().findFragmentByTag(DeviceListDialog.class.toString());
        // The dialog is dismissed only if it exists, is visible, and the activity is not in the
        // background.
        if(dialog != null && dialog.isVisible() && !getMainActivity().isInBackground()){
            dialog.dismiss();
        }
    
        getMainActivity().refreshControls();

        // Created before the connection starts, but started only inside the posted task.
        final ControlEvent controlEvent = new ControlEvent(deviceInfo, getMainActivity());
        // The id comes from the device's "deviceid" parameter.
        getMainActivity().setDeviceId(deviceInfo.getParameter("deviceid"));
        getMainActivity().startConnection();

        // finish the setup on the activity's handler
        getMainActivity().pendingTask = new Runnable() {
            @Override
            public void run() {            
                getMainActivity().initControl();                  
                getMainActivity().initDisplay();
                controlEvent.start();
    
                getMainActivity().pendingTask = null;
            }
        };
        // The post only queues the task, so the listeners below are registered before the setup
        // runs.
        getMainActivity().handler.post(getMainActivity().pendingTask);
        listenForConnectionEvents(deviceInfo);
    }

    private void listenForConnectionEvents(DeviceInfo deviceInfo) {
        attachDisplay(new DisplayApi.DisplayListener() {
            @Override
            public void roleDidChange(DisplayApi display, DisplayApi.Role newRole) {

            }

            @Override
            public void remoteRequestToStopDisplaying(DisplayApi display) {

            }

            @Override
            public void remoteRequestToStartDisplaying(DisplayApi display, int totalDisplays, int currentDisplay) {

            }

            @Override
            public void remoteRequestToDisconnect(DisplayApi display) {
                // A null display is ignored; otherwise the remote request is obeyed by
                // disconnecting.
                if (display != null) {
                    display.disconnect();
                }
            }

            @Override
            public void positionDidChange(DisplayApi display, int totalDisplays, int currentDisplay) {

            }
        }, new ConnectionManager() {
            @Override
            public void onConnectionFailed(Api api, Exception error) {
                if(api != null){
                    api.disconnect();
                    // The dialog appears only while the activity has window focus; otherwise the
                    // failure just disconnects.
                    if(getMainActivity().hasWindowFocus()){
                        ExceptionAlertDialogFragment.newInstance("disconnected from device", error).show(getMainActivity().getFragmentManager(), "ExceptionAlertDialogFragment");
                    }
                }
            }
        }, deviceInfo);
    }

    
}
