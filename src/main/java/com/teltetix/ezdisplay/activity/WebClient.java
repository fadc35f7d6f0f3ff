/*
 * Drives the viewer fragment's WebView. Page start and finish events update the URL bar, progress
 * bar, reload button and navigation items, and page finish injects the page helper scripts. Link
 * clicks pass through shouldOverrideUrlLoading. It routes store, mail, blocked, forcing-inject,
 * event-router, media-file and SVT Play links away from the WebView and lets everything else load
 * normally. Media files go through ContentTypeChecker on a background thread, and forcing-inject
 * links go through ServiceTypeCallback; both reach back into the shared fragment.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.service.MediaPlayerWindow;

import app.common.EzCastUrls;
import app.control.MediaPlayerManager;
import app.util2.AppRestarter;
import app.util.Logger;
import com.teltetix.iezvu.url.ForcingInjectUrls;
import com.teltetix.iezvu.url.event.EventRouter;
import com.teltetix.iezvu.url.event.UrlEvent;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class WebClient extends WebViewClient {
    final WebViewerFragment fragment;
    WebClient(WebViewerFragment fragment, WebSettings settings) {
        super();
        this.fragment = fragment;
    }
    /**
     * Has three outcomes. It returns null when the URL is not a forcing-inject link, so the caller
     * keeps routing. Otherwise it returns whatever the event's check gives, with a
     * ServiceTypeCallback as the condition.
     */
    private Boolean handleServiceUrl(String url) {
        if (ForcingInjectUrls.isForcingInject(url) ) {
            UrlEvent service = ForcingInjectUrls.createEvent(url);
            Boolean ret = service.check(new ServiceTypeCallback(this, service, url));
            return ret;
        }
        return null;
    }
    private void checkContentTypeInBackground(final String url) {
        // A one-thread executor per URL; calling shutdown right after submit lets the queued check
        // finish and then releases the thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new ContentTypeChecker(this, url));
        executor.shutdown();
    }
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

        fragment.updateNavigationItems();

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.d("WebviewerFragment","onPageFinished: "+url);
        fragment.progressBar.setVisibility(View.INVISIBLE);
        if(null!=fragment.reloadItem) {
            fragment.reloadItem.setEnabled(true);
            fragment.reloadItem.setIcon(R.drawable.ic_refresh_holo_dark);
        }
        // pageLoading and mediaRequested are the flags onPageStarted sets. Here loading ends, and
        // the video detector is injected at most once per page load.
        fragment.pageLoading = false;
        fragment.updateNavigationItems();

        if (fragment.ezboardInfo!=null) {
            fragment.injectEzboardProxy();
        }
        // The detector is injected only when HTML5 video is enabled and either HTTP streaming is
        // supported or no device is connected. Otherwise mediaRequested stays true until the next
        // page start sets it again.
        if (fragment.mediaRequested && (fragment.httpStreamingSupported || fragment.getDeviceInfo()==null) && fragment.isHtml5VideoEnabled()) {

            fragment.injectVideoDetector();
            fragment.mediaRequested = false;
        }
        // The SSO proxy is injected after every page finish, whatever the other conditions.
        fragment.injectSsoProxy();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.d("WebviewerFragment","onPageStarted: "+url);
        try {
            URL u = new URL(url);

        } catch (Throwable t) {
        }
        fragment.urlText.setText(url);
        fragment.progressBar.setVisibility(View.VISIBLE);
        // Without a favicon the app icon is shown.
        if (favicon!=null)
            fragment.faviconView.setImageBitmap(favicon);
        else
            fragment.faviconView.setImageResource(R.drawable.ic_launcher);
        if(null!=fragment.reloadItem) {
            fragment.reloadItem.setIcon(R.drawable.ic_stop_holo_dark);
        }
        fragment.pageLoading = true;
        fragment.updateNavigationItems();

        // Arms video detection for the coming onPageFinished.
        fragment.mediaRequested = true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Logger.e("WebviewerFragment","onReceivedError: code=" + errorCode + ", description=" + description
                + ", failingUrl =" + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
            // A null error URL becomes an empty URI with no host, which leads to cancel.
            Uri errorUrl = Uri.parse(error.getUrl() != null ? error.getUrl() : "");
            Uri deviceUrl = Uri.parse(EzCastUrls.getDeviceBaseUrl(MediaPlayerManager.getInstance().getDeviceInfo()));
            // only the connected device's own certificate is accepted
            if (errorUrl.getHost() != null && errorUrl.getHost().equals(deviceUrl.getHost())) {
                handler.proceed();
            } else {
                handler.cancel();
            }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
            String url) {
        Logger.d("WebviewerFragment","shouldInterceptRequest:"+url);
        // The listed URLs get a tiny stub script instead of a network fetch; returning null lets
        // the WebView load every other request itself.
        if (url.equalsIgnoreCase("http://connect.qq.com/widget/loader/loader.js") ||
                url.startsWith("http://dwtracking.sdo.com/ku6.gif") ||
                url.startsWith("http://m.ku6.com/statics/js/jquery.min.map") ||
                url.startsWith("http://main.gslb.ku6.com/s") ||
                url.startsWith("http://m.ku6.com/api.php?op=follow_favorite")
        )
        {
            ByteArrayInputStream data = new ByteArrayInputStream(new String("var WTF;").getBytes());
            return new WebResourceResponse("text/javascript", "UTF-8", data);
        } else {
            return null;
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        Logger.d("WebviewerFragment","shouldOverrideKeyEvent:"+event);
        // Key events stay with the WebView.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        Logger.d("WebviewerFragment","shouldOverrideUrlLoading:"+url);


        Uri uri = Uri.parse(url);
        final Activity activity = (Activity)(view.getContext());


        // Checks run in order and the first match wins: store links, mailto, blocked URLs,
        // forcing-inject services, event-router links, direct media files, then SVT Play links.
        // Returning true means the WebView does not load the URL.
        if (uri.getScheme().equals("market") || url.indexOf("play.google.com/store/apps/details?id=")>=0) {
            // open the linked app's store page, falling back to the web store
            String pn = uri.getQueryParameter("id");
            // A URL with an id=x query becomes the market details URI for x; without an id, the
            // original URL is opened as is.
            String uriString = pn != null ? "market://details?id=" + pn : url;
            Intent intent =
                    new Intent(Intent.ACTION_VIEW);
            try {
                intent.setData(Uri.parse(uriString));
                activity.startActivity(intent);
                return true;

            } catch (ActivityNotFoundException e) {
                // When no app handles the market URI, the web store page is tried; the link counts
                // as handled even if that also fails.
                if (pn != null) {
                    String marketPath = "http://play.google.com/store/apps/details?id=" + pn;
                    intent.setData(Uri.parse(marketPath));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        Logger.e("WebviewerFragment", "no activity for " + marketPath);
                    }
                }
                return true;
            }
        } else if (uri.getScheme().toLowerCase().startsWith("mailto")) {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            activity.startActivity(intent);
            return true;
        } else if (fragment.isBlockedUrl(url)) {
            return true;
        } else {
            Boolean ret = handleServiceUrl(url);
            if (ret!=null) {
                return ret;
            } else if (EventRouter.isSupported(url)) {
                // A host, when set, decides; otherwise EventRouter handles the URL in this
                // activity.
                return fragment.webViewerHost!=null ? fragment.webViewerHost.handleUrl(url) : new EventRouter(url).handle(activity);
            } else {
                try {
                    URI  uriObject = new URI(url);
                    if (uriObject.getPath()!=null) {
                        // direct media file
                        String path = AppRestarter.normalizePath(uriObject.getPath());
                        if(MediaPlayerWindow.isPlayableFormat(path.substring(path.lastIndexOf('.') + 1), true) ) {
                            // The Content-Type is checked before playback, so an HTML page behind
                            // a media-looking path is not played; the WebView load is cancelled
                            // either way.
                            checkContentTypeInBackground(url);
                            return true;
                        }
                    }
                    if (url.startsWith("svtplay://")) {
                        fragment.parseVideoAsync(url);
                        return true;
                    }else if (uriObject.getHost() != null && uriObject.getPath() != null && uriObject.getQuery() != null
                            && uriObject.getHost().endsWith("svtplay.se")
                            && uriObject.getPath().equals("/app/android")
                            && uriObject.getQuery().contains("play=")) { //SVT Play for android start app
                        URI deepLinkObj = new URI("svtplay", uriObject.getUserInfo(),
                                uriObject.getHost(), uriObject.getPort(), uriObject.getPath(),
                                uriObject.getQuery(), uriObject.getFragment());
                        fragment.parseVideoAsync(deepLinkObj.toString());
                        return true;
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // A malformed URI, or no match, leaves the URL to the WebView.
                return false;
            }
        }
    }







}
