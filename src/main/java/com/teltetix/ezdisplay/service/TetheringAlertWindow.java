package com.teltetix.ezdisplay.service;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teltetix.ezcastpro.R;

import app.util.UsbTethering;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

/**
 * The floating warning shown while the wire cable is plugged in but USB tethering is off: it opens
 * the system's tethering settings or closes itself. PowerConnectReceiver shows it (window id 0) and
 * closes it when the cable is unplugged.
 */
public class TetheringAlertWindow extends StandOutWindow {

    @Override
    public void createAndAttachView(final int id, FrameLayout frame) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tethering_alert_window, frame, true);
        view.findViewById(R.id.tethering_alert_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UsbTethering(TetheringAlertWindow.this).requestEnable(true);
                close(id);
            }
        });
        view.findViewById(R.id.tethering_alert_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(id);
            }
        });
    }

    @Override
    public String getAppName() {
        return "TetheringAlertWindow";
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_notification;
    }

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        int width = (int) getResources().getDimension(R.dimen.tethering_alert_width);
        int height = (int) getResources().getDimension(R.dimen.tethering_alert_height);
        return new StandOutLayoutParams(id, width, height, StandOutLayoutParams.CENTER, StandOutLayoutParams.CENTER);
    }
}
