/*
 * Probes a URL off the UI thread with a GET connection and reads its Content-Type header. Anything
 * not reported as HTML is handed to the UI thread through UiThreadPageLoader to be played as
 * media, and HTML pages are left alone. Every failure is only logged, and the connection is
 * disconnected in every case.
 */
package com.teltetix.ezdisplay.activity;

import app.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class ContentTypeChecker implements Runnable {
    final String url;
    final WebClient client;
    ContentTypeChecker(WebClient client, String url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public void run() {

        HttpURLConnection httpURLConnection = null;

        try {
            URL pageUrl = new URL(url);
            httpURLConnection = (HttpURLConnection) pageUrl.openConnection();
            httpURLConnection.setRequestMethod("GET");

            // Reading the header opens the connection, so network errors surface here; a missing
            // header counts as non-HTML and the URL is played.
            String contentType = httpURLConnection.getHeaderField("Content-Type");
            if (contentType!=null && contentType.contains("text/html")) {
                // HTML pages are not played as media
            } else {
                client.fragment.getActivity().runOnUiThread(new UiThreadPageLoader(this));
            }

        } catch (MalformedURLException mue) {
            Logger.e("WebviewerFragment", ""+mue);
        } catch (IOException ioe) {
            Logger.e("WebviewerFragment", ""+ioe);
        } catch (Exception e) {
            Logger.e("WebviewerFragment", ""+e);
        } finally {
            if (httpURLConnection!=null){
                httpURLConnection.disconnect();
            }
        }
    }

}
