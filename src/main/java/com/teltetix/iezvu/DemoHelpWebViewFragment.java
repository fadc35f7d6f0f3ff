/*
 * Shows a help web page in a WebView, loading the "default_url" argument or the default_web_page
 * string. The WebView state is kept in a field bundle when the view is destroyed and restored when
 * it is rebuilt, while onSaveInstanceState covers activity recreation. Back presses step back
 * through web history until none is left, and the exit row finishes the host activity.
 */
package com.teltetix.iezvu;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class DemoHelpWebViewFragment extends Fragment implements BackPressHandler {

    private WebView webView;
    /**
     * Filled by onDestroyView and read when the view is rebuilt without a saved instance state; an
     * empty bundle means the view has never been torn down.
     */
    private Bundle state = new Bundle();
    private View progressView;

    private String getDefaultUrl() {
        return getArguments().getString("default_url", getString(R.string.default_web_page));
    }

    /**
     * Returns false when there is no page history, so the back press stays unhandled by this
     * fragment.
     */
    private boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else
            return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupWebView(View rootView, Bundle savedInstanceState) {
        webView = (WebView) rootView.findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();
        ws.setSavePassword(false);
        ws.setBuiltInZoomControls(true);
        ws.setSupportMultipleWindows(false);
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(true);
        ws.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        ws.setDomStorageEnabled(true);

        // Loads every link inside this WebView and reports it as handled, so navigation never
        // leaves for another app.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // A saved instance state takes precedence over the field bundle kept from an earlier
        // onDestroyView.
        if (savedInstanceState != null) {    // restore old state
            webView.restoreState(savedInstanceState);
        } else {
            if (state.size() == 0) {
                webView.loadUrl(getDefaultUrl());
            } else
                webView.restoreState(state);
        }
    }

    @Override
    public boolean onBackPressed() {
        return goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Handler handler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.demo_help_fragment, container,
                false);

        View progressIv = rootView.findViewById(R.id.progressImage);
        AnimationDrawable mAnimation = (AnimationDrawable) progressIv.getBackground();
        progressView = rootView.findViewById(R.id.progress_view);

        // The action bar stays hidden; the only way out shown here is the exit row below.
        getActivity().getActionBar().hide();

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_exit_to_main);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        setupWebView(rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // State is saved into the field before the page is blanked and the clients cleared, so a
        // rebuilt view can return to where the user was.
        if (webView != null) {
            webView.saveState(state);
            webView.freeMemory();
            webView.stopLoading();
            webView.loadData("", "text/html", "utf-8");
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && webView != null) {
            String lastVisitedUrl = webView.getUrl();
            // The last URL is stored under "lastVisitedUrl" next to the WebView's own saved state.
            outState.putString("lastVisitedUrl", lastVisitedUrl);
            webView.saveState(outState);
        }
    }

}
