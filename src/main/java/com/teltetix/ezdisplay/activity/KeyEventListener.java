/*
 * Contract for handling a key press, given its key code and event.
 */
package com.teltetix.ezdisplay.activity;

import android.view.KeyEvent;

public interface KeyEventListener {
    boolean onKey(int keyCode, KeyEvent event);
}
