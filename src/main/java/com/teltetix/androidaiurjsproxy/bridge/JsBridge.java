package com.teltetix.androidaiurjsproxy.bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The JS bridge over one WebView. The page calls the app with
 * {@code EzJsBridge.send(handlerName, data, callbackId)} and answers an app event with
 * {@code EzJsBridge.respond(callbackId, data)}; the app answers the page through
 * {@code window.EzJsBridgeCallback(callbackId, data)} and sends it events through
 * {@code window.EzJsBridgeEvent(name, data, callbackId)}. Data travel as strings (JSON text or plain text);
 * handlers run on the main thread.
 */
public class JsBridge {

    /** A handler of a page's call or of the page's answer to an event. Callers implement one of the three names. */
    public interface JsEventCallback {
        default void handle(String data, JsEventResponse response) {
            onEvent(data, response);
        }

        default void onEvent(String data, JsEventResponse response) {
            onResponse(data, response);
        }

        default void onResponse(String data, JsEventResponse response) {
            handle(data, response);
        }
    }

    /** Told when a request could not be made. */
    public interface JsCallback {
        void onFailure();
    }

    /** The answer to one call of the page; empty when the call cannot be served. */
    public static class JsEventResponse implements JsCallback {
        private final JsBridge bridge;
        private final String callbackId;

        JsEventResponse(JsBridge bridge, String callbackId) {
            this.bridge = bridge;
            this.callbackId = callbackId;
        }

        public void sendText(String text) {
            if (callbackId != null && !callbackId.isEmpty()) {
                bridge.evaluate("window.EzJsBridgeCallback && window.EzJsBridgeCallback(" + JSONObject.quote(callbackId) + ", " + JSONObject.quote(text) + ")");
            }
        }

        public void sendEmpty() {
            sendText("");
        }

        public void sendJson(JSONObject json) {
            sendText(json == null ? "" : json.toString());
        }

        public void sendMap(Map<String, String> map) {
            sendJson(map == null ? null : new JSONObject(map));
        }

        public void respondEmpty() {
            sendEmpty();
        }

        public void respondWithJson(JSONObject json) {
            sendJson(json);
        }

        public void respondWithMap(Map<String, String> map) {
            sendMap(map);
        }

        @Override
        public void onFailure() {
            sendEmpty();
        }
    }

    private final WebView webView;
    private final Map<String, JsEventCallback> handlers = new HashMap<>();
    private final Map<String, JsEventCallback> pending = new HashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private final Handler main = new Handler(Looper.getMainLooper());

    public JsBridge(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "EzJsBridge");
    }

    public WebView getWebView() {
        return webView;
    }

    public synchronized void register(String name, JsEventCallback callback) {
        handlers.put(name, callback);
    }

    /** Sends the page an event; its answer, if any, goes to callback. */
    public void post(String name, String data, JsEventCallback callback) {
        String id = "";
        if (callback != null) {
            id = "app" + nextId.incrementAndGet();
            synchronized (this) {
                pending.put(id, callback);
            }
        }
        evaluate("window.EzJsBridgeEvent && window.EzJsBridgeEvent(" + JSONObject.quote(name) + ", " + JSONObject.quote(data == null ? "" : data) + ", " + JSONObject.quote(id) + ")");
    }

    /** A call of the page: the handler registered under name answers it; an unknown name is answered empty. */
    @JavascriptInterface
    public void send(String name, String data, String callbackId) {
        final JsEventCallback handler;
        synchronized (this) {
            handler = handlers.get(name);
        }
        final JsEventResponse response = new JsEventResponse(this, callbackId);
        main.post(() -> {
            if (handler != null) {
                handler.handle(data, response);
            } else {
                response.sendEmpty();
            }
        });
    }

    /** The page's answer to an event the app sent. */
    @JavascriptInterface
    public void respond(String callbackId, String data) {
        final JsEventCallback callback;
        synchronized (this) {
            callback = pending.remove(callbackId);
        }
        if (callback != null) {
            main.post(() -> callback.handle(data, new JsEventResponse(this, "")));
        }
    }

    void evaluate(String script) {
        main.post(() -> webView.evaluateJavascript(script, null));
    }
}
