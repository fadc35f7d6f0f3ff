/*
 * Finds a playable video for a web page by running the page in its own WebView and reporting
 * results to a VideoSourceListener. Results come from three paths: background probes of links with
 * media extensions, resolveSvtPlayUrl for custom-scheme links, and the ServiceConnector from
 * startService, which receives found videos and playlists. Every finished page gets the detection
 * script, and after the first page a pending play script is run again. onPageFinished and
 * injectPlayScript share pageLoaded and pendingScript, and webView is set to null once a result
 * arrives, which stops later script evaluation.
 */
package com.teltetix.iezvu.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidrx.app.AndroidRxSchemaServer;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.helper.ServiceConnector;
import com.teltetix.ezdisplay.service.MediaPlayerWindow;
import com.teltetix.ezdisplay.session.PlaybackSession;
import com.teltetix.iezvu.helper.DynamicJsTool;
import app.util2.AppRestarter;
import app.util.AppInfo;
import app.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebVideoSourceHelper {
    private Context context;
    private WebView webView;
    private VideoSourceListener listener;
    private DeviceInfo deviceInfo;

    /**
     * Created in startService before the first page loads; buildPageParams reads its server URL
     * for every finished page.
     */
    private ServiceConnector serviceClient;

    public interface VideoSourceListener {
        public void onVideoSourceFound(String videoSourceUrl, String title, String subtitle, String thumbnailUrl, String videoLinkType);
        public void onPlaylistFound(String playListSourceUrl);
        public void onFailed();
    }

    /**
     * Starts false. The first page finish (the placeholder page) or the first injectPlayScript
     * call sets it, and after that play scripts run at once.
     */
    private boolean pageLoaded = false;

    /**
     * Configures the WebView, installs the client, starts the service and only then loads a small
     * inline placeholder page. startService must run before any page finishes, because
     * onPageFinished leads to buildPageParams, which reads serviceClient.
     */
    public WebVideoSourceHelper(Context context, DeviceInfo deviceInfo, VideoSourceListener listener) {
        this.context = context;
        this.listener = listener;
        this.deviceInfo = deviceInfo;
        webView = new WebView(context);
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setSavePassword(false);
        webViewSettings.setSupportMultipleWindows(false);
        webViewSettings.setSupportZoom(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setJavaScriptEnabled(true);
        // A fixed mobile user agent with an app suffix is sent on every request instead of the
        // WebView default.
        String userAgentString = "Mozilla/5.0 (Linux; U; Android 4.2; Ezcast Build/KOT49H) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36" + "/ezcast";
        webViewSettings.setUserAgentString(userAgentString);
        webViewSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, and returning false lets the WebView load it.
            // Ad links are cancelled. Links whose path has a supported media extension are probed
            // in the background while the page still loads. Custom-scheme links and the matching
            // web-app links are resolved and cancelled. A URISyntaxException is logged and the
            // link loads normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("WebVideoSourceHelper", "shouldOverrideUrlLoading:" + url);
                if (isAdUrl(url)) {
                    return true;
                }

                try {
                    URI uri = new URI(url);
                    if (uri.getPath() != null
                            && MediaPlayerWindow.isSupportedMedia(AppRestarter.getExtension(uri.getPath()), true)) {
                        probeVideoUrl(url);

                        return false;
                    }

                    // Links with the custom scheme are resolved here and never handed to the
                    // WebView.
                    if (url.startsWith("svtplay://")) {
                        resolveSvtPlayUrl(url);
                        return true;
                    }

                    if (uri.getHost() != null && uri.getPath() != null && uri.getQuery() != null) {
                        if(uri.getHost().endsWith("svtplay.se") && uri.getPath().equals("/app/android") && uri.getQuery().contains("play=")) {
                            // Rebuilds the matching web-app link with the custom scheme, keeping
                            // its host, path and query, so resolveSvtPlayUrl can read the play
                            // parameter the same way.
                            URI oldSvtPlayUrl = new URI("svtplay", uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
                            resolveSvtPlayUrl(oldSvtPlayUrl.toString());
                            return true;
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return false;
            }

            // Runs on a single-thread executor that is shut down right after submission; shutdown
            // lets the queued task finish and then ends the thread. The listener is therefore
            // called on that background thread, not the UI thread.
            private void probeVideoUrl(final String url) {
                ExecutorService executor = Executors.newFixedThreadPool(1);

                Runnable bg = new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new URL(url).openConnection();
                            connection.setRequestMethod("GET");

                            // Reading a header opens the connection implicitly. Any response that
                            // is not HTML, including one with no Content-Type, is taken as media
                            // and reported with empty metadata. Every exception is ignored, so a
                            // failed probe reports nothing.
                            String contentType = connection.getHeaderField("Content-Type");
                            if(contentType == null || !contentType.contains("text/html")) {
                                listener.onVideoSourceFound(url, "", "", "", "");

                            }
                        } catch (MalformedURLException e) {
                            // probe failures are ignored
                        } catch (IOException e) {
                            // probe failures are ignored
                        } catch (Exception e) {
                            // probe failures are ignored
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                };

                executor.submit(bg);
                executor.shutdown();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            // The detection script is injected on every finished page. The first finish, normally
            // the placeholder page, only marks pageLoaded; each later finish also runs
            // pendingScript again.
            @Override
            public void onPageFinished(WebView view, String url) {
                injectDetectionScript();
                if(pageLoaded) {
                    evaluateScript(pendingScript);
                } else {
                    pageLoaded = true;
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {

            }

            // Serves a one-line stub script from memory for a fixed list of URLs so those requests
            // never reach the network. Returning null for every other URL lets the WebView load it
            // normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Logger.debug("WebVideoSourceHelper", "shouldInterceptRequest:" + url);
                WebResourceResponse resourceResponse=null;

                if (url.equalsIgnoreCase("http://connect.qq.com/widget/loader/loader.js")
                        ||url.startsWith("http://dwtracking.sdo.com/ku6.gif")
                        ||url.startsWith("http://m.ku6.com/statics/js/jquery.min.map")
                        ||url.startsWith("http://main.gslb.ku6.com/s")
                        ||url.startsWith("http://m.ku6.com/api.php?op=follow_favorite")
                        ) {
                    InputStream is = new ByteArrayInputStream(new String("var WTF;").getBytes());
                    resourceResponse = new WebResourceResponse("text/javascript", "UTF-8", is);
                }

                return resourceResponse;
            }

        });

        startService();

        // Loading inline data triggers the first onPageFinished, which sets pageLoaded before any
        // real page arrives.
        webView.loadData("<html><body>Yo~ Yo! Check it out!</body></html>", "text/html", null);
    }

    /**
     * Delegates to injectPlayScript, which either plays at once or stores the script for the next
     * page finish.
     */
    public void playVideo(String videoUrl, String videoTitle, String videoThumbnail, String videoType) {
        injectPlayScript(videoUrl, videoTitle, videoThumbnail, videoType);
    }

    /**
     * The play query parameter holds the URL of a JSON document. The document is downloaded, and
     * video.videoReferences is scanned in order for the first entry whose playerType is ios; that
     * entry's url is reported. Returns true only in that case. No match returns false without
     * calling the listener, while connection, read or JSON errors call onFailed. webView is
     * cleared in every case.
     */
    private boolean resolveSvtPlayUrl(String url) {
        Uri uri = Uri.parse(url);

        if (uri != null) {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(uri.getQueryParameter("play")).openConnection();

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                AppRestarter.copy(connection.getInputStream(), os);
                JSONObject json = new JSONObject(os.toString());

                JSONObject svtVideo = json.getJSONObject("video");
                JSONArray svtVideoRefs = svtVideo.getJSONArray("videoReferences");
                for (int i = 0; i < svtVideoRefs.length(); i++) {
                    JSONObject ref = svtVideoRefs.getJSONObject(i);

                    if (ref.getString("playerType").equals("ios")) {
                        listener.onVideoSourceFound(ref.getString("url"), "", "", "", "");
                        return true;
                    }
                }

            } catch (MalformedURLException e) {
                listener.onFailed();
                e.printStackTrace();
            } catch (IOException e) {
                listener.onFailed();
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailed();
            } finally {
                webView = null;
            }
        }

        return false;
    }

    /**
     * Prepends the page variables from buildPageParams, then uses the version check to choose
     * between the default script and the updated script from DynamicJsTool. A missing resource is
     * logged and nothing is injected.
     */
    private void injectDetectionScript() {
        Logger.debug("WebVideoSourceHelper", "injectJavaScriptToDetectVideoElement");
        try {
            String vars = toJsVariables(buildPageParams());
            DynamicJsTool dynamicJsTool = new DynamicJsTool(context);
            String defaultJs = dynamicJsTool.getDefaultScript();
            String updatedJs = dynamicJsTool.getUpdatedScript();
            String def = dynamicJsTool.getScriptVersion(defaultJs);
            String upd = dynamicJsTool.getScriptVersion(updatedJs);

            // Versions compare part by part numerically, so "1.10" ranks above "1.9". The updated
            // script wins only when both versions exist and it compares equal or greater.
            String js = vars + ((upd != null && def != null && compareVersions(def, upd) <= 0) ? updatedJs : defaultJs);
            evaluateScript(js);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a negative, zero or positive result, as compareTo does. Missing parts count as 0, so
     * 2 and 2.0 are equal while 2 ranks below 2.0.1. If either part is not a whole number, that
     * pair falls back to string order. For example, 10 against 9b compares '1' with '9', so 10
     * ranks lower.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                long nx = Long.parseLong(x);
                long ny = Long.parseLong(y);
                c = nx < ny ? -1 : (nx > ny ? 1 : 0);
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Holds the last play call built by injectPlayScript; it stays null until the first call with
     * a non-null source.
     */
    private String pendingScript;
    /**
     * Does nothing once webView is null. On API 19 and later the script runs through
     * evaluateJavascript and its result is only logged. Older versions run it as a javascript:
     * URL, which returns no result.
     */
    private void evaluateScript(String script) {
        if(webView != null) {
            if (Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        logValue(value);
                    }

                    public void logValue(String value) {
                        String str = value;
                        if (str == null) {
                            str = "null";
                        }
                        Logger.info("WebVideoSourceHelper", "evaluateJavaScript ReceiveValue: " + str);
                    }
                });
            } else {
                webView.loadUrl("javascript:" + script);
            }
        }
    }


    /**
     * Emits one var statement per entry. Boolean and Integer values are written bare, and
     * everything else is written as a quoted JSON string. So AM_VIDEO_QUALITY_PREFERENCE=true
     * gives an unquoted true, while AM_SUPPORT_CACHE, stored as the string true, gives a quoted
     * "true". A null value becomes the quoted text null. HashMap order varies, but the statements
     * do not depend on each other.
     */
    private String toJsVariables(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        for (String varName : params.keySet()) {
            Object val = params.get(varName);
            if (val instanceof Boolean || val instanceof Integer) {
                builder.append("var " + varName + "=" + val + ";");
            } else {
                builder.append("var " + varName + "=" + JSONObject.quote(String.valueOf(val)) + ";");
            }
        }
        return builder.toString();
    }

    /**
     * Returns an empty string for a null or empty key, when there is no device, or when the
     * parameter is missing.
     */
    private String getDeviceParam(String key) {
        return ((key == null) || key.isEmpty() || getDeviceInfo() == null ||
                getDeviceInfo().getParameter(key) == null) ? ""
                : getDeviceInfo().getParameter(key);
    }

    private DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Collects twelve values as JS globals. They are the server URL from serviceClient, the video
     * quality preference (default true), and the locale. They also include the device parameters
     * hostname, srcvers and deviceid, plus the phone MAC, app version, OS version, model, JS
     * version and a cache flag. Called for each finished page, so preference and device changes
     * show up on the next page.
     */
    private Map<String, Object> buildPageParams() {
        String internalServerUrl = serviceClient.getServerUrl();
        Boolean adaptiveVideoQualityEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "AM_VIDEO_QUALITY_PREFERENCE", true);

        String locale = Locale.getDefault().toString() != null ? Locale.getDefault().toString()
                : "";
        String dongleNetworkIDSSID = getDeviceParam("hostname");
        String dongleFirmwareVersionDate = getDeviceParam("srcvers");
        String dongleMAC = getDeviceParam("deviceid");
        String phoneMAC = AppInfo.getMacAddress(context);
        String phoneAPPVersion = AndroidRxSchemaServer.getAppVersion(context);
        String phoneOSVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
        String phoneModel = Build.MODEL != null ? Build.MODEL : "";

        String jsVersion = context.getResources().getString(R.string.ezcast_js_version) != null ?
                context.getResources().getString(R.string.ezcast_js_version) : "";


        Map<String, Object> params = new HashMap<String, Object>();

        params.put("AM_INTERNAL_SERVER_URL", internalServerUrl);
        params.put("AM_VIDEO_QUALITY_PREFERENCE", adaptiveVideoQualityEnabled);
        params.put("AM_LOCALE", locale);
        params.put("AM_DONGLE_SSID", dongleNetworkIDSSID);
        params.put("AM_DONGLE_FIRMWARE", dongleFirmwareVersionDate);
        params.put("AM_DONGLE_MAC", dongleMAC);
        params.put("AM_APP_MAC", phoneMAC);
        params.put("AM_APP_VERSION", phoneAPPVersion);
        params.put("AM_OS_VERSION", phoneOSVersion);
        params.put("AM_MOBILE_DEVICE", phoneModel);
        params.put("AM_JS_VERSION", jsVersion);
        params.put("AM_SUPPORT_CACHE", "true");

        return params;
    }


    /**
     * Parses the JSON describing a found video. An html source type, matched case-insensitively,
     * is handed back to the page through injectPlayScript. Any other type, including a missing
     * one, goes to the listener. A null argument does nothing, and malformed JSON throws
     * JSONException to the caller.
     */
    public void onVideoFound(String videoObjectJSON) throws JSONException {
        if (videoObjectJSON != null) {
            Logger.debug("WebVideoSourceHelper", "findVideoObject: " + videoObjectJSON);
            JSONObject videoObject = new JSONObject(videoObjectJSON);
            if (videoObject != null) {
                // isNull is true for both a missing key and a JSON null, so absent fields become
                // Java null instead of throwing.
                String src = videoObject.isNull("src") ? null : videoObject.getString("src");
                String page = videoObject.isNull("page") ? null : videoObject.getString("page");
                String title = videoObject.isNull("title") ? null : videoObject.getString("title");
                String image = videoObject.isNull("image") ? null : videoObject.getString("image");
                String sid = videoObject.isNull("sid") ? null : videoObject.getString("sid");
                String source_type = videoObject.isNull("source_type") ? null
                        : videoObject.getString("source_type");

                if (source_type != null && source_type.equalsIgnoreCase("html")) {
                    injectPlayScript(src, title, image, source_type);
                } else {
                    listener.onVideoSourceFound(src, page, title, image, source_type);
                }
            } else {
                listener.onFailed();
            }
        }
    }


    /**
     * Both callbacks report to the listener and then clear webView, so once a video or playlist
     * arrives no more scripts are evaluated. A JSONException from onVideoFound is logged and never
     * reaches the listener.
     */
    private void startService() {
        serviceClient = ServiceConnector.create(context, 0, "/service");
        serviceClient.start();
        serviceClient.setCallback(new ServiceConnector.ServiceCallback() {
            @Override
            public boolean videoDidFound(String rxUrlPath) {

                try {
                    Logger.debug("WebVideoSourceHelper", "videoDidFound");
                    onVideoFound(rxUrlPath);
                } catch (JSONException e) {
                    Logger.info("WebVideoSourceHelper", "videoDidFound error: " + e.getMessage());
                }
                webView = null;
                return true;
            }

            @Override
            public boolean playListDidFound(String rxUrlPath) {

                listener.onPlaylistFound(rxUrlPath);
                webView = null;
                Logger.info("WebVideoSourceHelper", "playListDidFound");
                return true;
            }
        });
    }

    /**
     * Matches by substring against '//' plus each listed host. That catches both http and https
     * links, and also a URL that carries the host later on, such as in its query. A null URL never
     * counts as an ad. The host list is rebuilt on every call.
     */
    private boolean isAdUrl(String videoSrcUrl) {
        Iterator<String> it = null;

        if (videoSrcUrl != null) {
            it = getAdHosts().iterator();
        }

        while (it != null && it.hasNext()) {
            String host = it.next();

            if (videoSrcUrl.indexOf(host) >= 0) {
                return true;
            }
        }

        return false;
    }

    private List<String> getAdHosts() {
        List<String> hosts = new ArrayList<String>();

        hosts.add("//www.adcash.com");
        hosts.add("//ziflx.trackvoluum.com");
        hosts.add("//defend-android.com");
        hosts.add("//yepwin.com");
        hosts.add("//onclickads.net");
        hosts.add("//admin.appnext.com");

        return hosts;
    }

    /**
     * Begins a PlaybackSession before src is checked. Each value is escaped with JSONObject.quote,
     * and a null source type becomes the text null. The call depends on a page-level NAMESPACE
     * object that has a playlist. The script runs now when pageLoaded is true; otherwise it marks
     * pageLoaded and waits for the next onPageFinished.
     */
    public void injectPlayScript(String src, String title, String thumbnail, String source_type) {
        PlaybackSession.getInstance().begin();

        // Drop newlines from the title; all values are written as quoted JavaScript string literals.
        if(title != null) {
            title = title.replaceAll("\\n", "");
        } else {
            title = "";
        }

        if(thumbnail == null) {
            thumbnail = "";
        }

        if (src != null) {
            pendingScript = "window[NAMESPACE]['core']['playlist'].play(" + JSONObject.quote(src) + ","
                    + JSONObject.quote(title) + ","
                    + JSONObject.quote(thumbnail) + ","
                    + JSONObject.quote(String.valueOf(source_type)) + ")";
            if(pageLoaded) {
                evaluateScript(pendingScript);
            } else {
                pageLoaded = true;
            }
        }
    }
}
