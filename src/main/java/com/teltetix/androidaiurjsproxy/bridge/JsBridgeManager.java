package com.teltetix.androidaiurjsproxy.bridge;

import android.content.Context;
import android.webkit.WebView;

/**
 * The app's one JS bridge: attach binds it to the WebView on screen (the handlers registered after that serve
 * that page); events go to the page last attached.
 */
public class JsBridgeManager {

    private static final JsBridgeManager INSTANCE = new JsBridgeManager();

    private JsBridge bridge;

    public static JsBridgeManager getInstance() {
        return INSTANCE;
    }

    public synchronized void attach(Context context, WebView webView) {
        if (bridge == null || bridge.getWebView() != webView) {
            bridge = new JsBridge(webView);
        }
    }

    public synchronized void registerHandler(String name, JsBridge.JsEventCallback callback) {
        if (bridge != null) {
            bridge.register(name, callback);
        }
    }

    public void register(String name, JsBridge.JsEventCallback callback) {
        registerHandler(name, callback);
    }

    /** Calls a handler of the page; its answer goes to callback. */
    public synchronized void callHandler(String name, String data, JsBridge.JsEventCallback callback) {
        if (bridge != null) {
            bridge.post(name, data, callback);
        }
    }

    /** Tells the page of an app event (callback may be null). */
    public void sendEvent(String name, String data, JsBridge.JsEventCallback callback) {
        callHandler(name, data, callback);
    }
}
