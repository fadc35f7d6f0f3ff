/*
 * Turns the system close-system-dialogs broadcast into home and recent-apps callbacks on a
 * HomeKeyListener. setListener must be called first because it creates the receiver. startWatching
 * and stopWatching then register and unregister that receiver with the context, and the registered
 * flag stops either one from acting twice in a row.
 */
package com.teltetix.ezdisplay.helper;

import app.auth.HomeKeyListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeWatcher {
    private Context context;
    private HomeKeyListener listener;
    private boolean registered = false;
    private IntentFilter filter;
    private HomeKeyReceiver receiver;

    public HomeWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HomeKeyListener l) {
        this.listener = l;

        receiver = new HomeKeyReceiver();
    }

    public void startWatching() {
        // If setListener has not yet created a receiver, this call does nothing.
        if (receiver != null && !registered) {
            context.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public void stopWatching() {
        if (receiver != null && registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The broadcast's "reason" extra identifies the key. Reasons other than "homekey" and
            // "recentapps", or a missing reason, are ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.e("HomeWatcher", "action:" + action + ",reason:" + reason);
                    if (listener != null) {
                        if (reason.equals("homekey"))
                            listener.onHomePressed();
                        else if (reason.equals("recentapps"))
                            listener.onRecentAppsPressed();
                    }
                }
            }
        }
    }
}
