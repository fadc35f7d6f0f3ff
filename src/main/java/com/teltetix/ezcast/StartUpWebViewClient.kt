/*
 * A WebView client for the startup announcement page that keeps the default behaviour when a page
 * starts and finishes loading.
 */
package com.teltetix.ezcast

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class StartUpWebViewClient : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }
}
