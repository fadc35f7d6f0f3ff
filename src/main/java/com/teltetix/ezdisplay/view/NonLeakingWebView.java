package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The WebView of the start-up announcement (fragment_start_up): on destroy it first leaves its parent, so the
 * view tree (and with it the activity) is not held by a WebView that is still being torn down.
 */
public class NonLeakingWebView extends WebView {

    public NonLeakingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        super.destroy();
    }
}
