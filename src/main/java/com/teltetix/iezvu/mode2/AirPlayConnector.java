/*
 * Connects the app to an AirPlay receiver picked from the device list and reports which services
 * that receiver offers. handleEvent hands the device to connectDevice, which records it on the
 * main activity, closes the device-list dialog unless the activity keeps it open, and posts a
 * runnable that refreshes the UI and sends a ControlEvent. startSession then builds a display
 * listener and a connection manager and passes them to attachDisplay. The lifecycle hooks start,
 * stop and pause do nothing, and connect only shows the promote fragment without opening a
 * session.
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

public class AirPlayConnector extends AbstractDeviceController {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void handleEvent(final Object device) {
        connectDevice(device);
    }

    @Override
    public int getDeviceRank(DeviceInfo device) {
        // Every device gets the same rank; the argument is ignored.
        return 511;
    }

    @Override
    public String getDeviceLabel(DeviceInfo device) {
        // Class.toString yields "class " followed by the fully qualified name, so the label names
        // the implementation type rather than the device.
        return device.getClass().toString();
    }

    @Override
    public String getTitle() {
        // Returned as a query fragment beginning with '&', so it is appended after an existing
        // parameter.
        return "&type=airplay";
    }

    private void connectDevice(final Object device) {
        // Throws ClassCastException if the event object is not a DeviceInfo.
        final DeviceInfo that = (DeviceInfo) device;
        this.getMainActivity().setSelectedDevice(that);
        // The dialog is found by the tag equal to its class's toString; if no such fragment exists
        // the lookup gives null and the dismiss step is skipped.
        DeviceListDialog dialog = (DeviceListDialog) this.getMainActivity().getFragmentManager()
                .findFragmentByTag(DeviceListDialog.class.toString());
        if (dialog != null && dialog.isVisible()) {
            if (!this.getMainActivity().keepsDeviceListOpen())
                dialog.dismiss();
        }

        this.getMainActivity().onDeviceChosen();

        final ControlEvent event = new ControlEvent(that, this.getMainActivity());
        this.getMainActivity().setDeviceId(that.getParameter("deviceid"));

        this.getMainActivity().prepareConnection();
        this.getMainActivity().connectRunnable = new Runnable() {
            @Override
            public void run() {
                AirPlayConnector.this.getMainActivity().refreshConnectionState();
                AirPlayConnector.this.getMainActivity().refreshMenu();
                event.send();
                AirPlayConnector.this.getMainActivity().connectRunnable = null;
            }
        };
        // post only queues the runnable on the activity's handler, so startSession below runs
        // without waiting for the UI refresh or the ControlEvent; the runnable clears
        // connectRunnable itself, so a null field means no connect work is still pending.
        this.getMainActivity().handler.post(this.getMainActivity().connectRunnable);

        startSession(that);
    }

    private void startSession(final DeviceInfo device){
        // Of the display callbacks, only a remote disconnect request does anything; start, stop,
        // position and role changes are ignored.
        DisplayApi.DisplayListener displayListener = new DisplayApi.DisplayListener() {
            @Override
            public void remoteRequestToStartDisplaying(DisplayApi sender, int splitCount, int position) {
            }

            @Override
            public void remoteRequestToStopDisplaying(DisplayApi sender) {

            }

            @Override
            public void remoteRequestToDisconnect(DisplayApi sender) {
                if(sender != null) {
                    sender.disconnect();
                }
            }

            @Override
            public void positionDidChange(DisplayApi sender, int splitCount, int position) {

            }

            @Override
            public void roleDidChange(DisplayApi sender, DisplayApi.Role newRole) {

            }
        };

        ConnectionManager manager = new ConnectionManager() {
            @Override
            public void onConnectionFailed(Api sender, Exception exception) {

                // A null sender skips both the disconnect and the alert, so such a failure passes
                // silently.
                if(sender != null) {
                    sender.disconnect();

                    // The alert is shown only while the activity window has focus, so a failure
                    // that arrives while another window is on top is not reported.
                    if(getMainActivity().hasWindowFocus()) {
                        ExceptionAlertDialogFragment.newInstance("disconnected from AppleTV", exception).show(getMainActivity().getFragmentManager(), "ExceptionAlertDialogFragment");
                    }
                }
            }
        };

        attachDisplay(displayListener, manager, device);
    }


    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getLabels() {
        // The service list is fixed here and does not query the device, unlike AndroidConnector;
        // since the result is a HashMap, the order of the addService calls has no effect.
        ServiceMap map = new ServiceMap();

        map.addService(ServiceBitmask.ServiceType.SERVICE_PHOTO);
        map.addService(ServiceBitmask.ServiceType.SERVICE_CAMERA);
        map.addService(ServiceBitmask.ServiceType.SERVICE_MUSIC);
        map.addService(ServiceBitmask.ServiceType.SERVICE_VIDEO);
        map.addService(ServiceBitmask.ServiceType.SERVICE_DOCUMENT);
        map.addService(ServiceBitmask.ServiceType.SERVICE_WEB);
        map.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_VIDEO);
        map.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE);
        map.addService(ServiceBitmask.ServiceType.SERVICE_COMMENT);
        map.addService(ServiceBitmask.ServiceType.SERVICE_UPDATE);
        map.addService(ServiceBitmask.ServiceType.SERVICE_SHOPPING);
        map.addService(ServiceBitmask.ServiceType.SERVICE_APPS);
        return map;
    }

    @Override
    public void connect(DeviceInfo device){
        showPromoteFragment(device);
    }

    /**
     * Each entry's value is taken from the service's own getServiceName, so callers get the
     * type-to-name pairs without building them.
     */
    private class ServiceMap extends HashMap<ServiceBitmask.ServiceType, String> {
        public void addService(ServiceBitmask.ServiceType service) {
            put(service, service.getServiceName());
        }
    }
}
