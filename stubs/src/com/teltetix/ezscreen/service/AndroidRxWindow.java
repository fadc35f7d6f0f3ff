package com.teltetix.ezscreen.service;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

/**
 * Stand-in for the EZScreen floating window (com.teltetix.ezscreen), the phone-as-receiver screen
 * of a separate module that is not part of this tree: a plain floating window that says the
 * screen receiver is not available in this build; a tap closes it.
 */
public class AndroidRxWindow extends StandOutWindow {

    @Override
    public void createAndAttachView(final int id, FrameLayout frame) {
        TextView text = new TextView(this);
        text.setText("The screen receiver is not available in this build. Tap to close.");
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xCC202020);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 32, 32, 32);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(id);
            }
        });
        frame.addView(text);
    }

    @Override
    public String getAppName() {
        return "Screen receiver";
    }

    @Override
    public int getAppIcon() {
        return android.R.drawable.ic_dialog_info;
    }

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        return new StandOutLayoutParams(id, 600, 300, StandOutLayoutParams.CENTER, StandOutLayoutParams.CENTER);
    }

    @Override
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        show(id);
    }
}
