/*
 * Posts a string payload to a URL on a background thread and decodes the response body as a
 * bitmap, delivering the result to an UploadCallback on the main thread. For HTTPS addresses whose
 * host equals the host of the current device's base URL, doInBackground installs the socket
 * factory built by trustAllCertificates. Every HTTPS connection also gets the hostnameVerifier
 * field. Only a 200 response is decoded, and any exception leaves the result null, which
 * onPostExecute turns into onFailure. setCallback must be called before the task finishes for
 * either outcome to be delivered.
 */
package com.teltetix.ezdisplay.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import app.common.EzCastUrls;

import app.control.MediaPlayerManager;

import app.util2.AppRestarter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.ClientProtocolException;

public class BitmapUploadTask extends AsyncTask<Void, String, Bitmap> {

    private final String url;
    private final String payload;
    /**
     * Built by trustAllCertificates and left null if setting up the TLS context throws, in which
     * case the connection keeps its default socket factory.
     */
    private SSLSocketFactory trustAllSocketFactory;
    UploadCallback callback;

    public interface UploadCallback {
        void onFailure();

        void onSuccess(Bitmap bitmap);
    }

    public BitmapUploadTask(String url, String payload) {
        this.url = url;
        this.payload = payload;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap result = null;
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection;
            // The scheme is compared case-insensitively, so "https" and "HTTPS" both take this
            // branch. Every other scheme uses a plain HttpURLConnection.
            if (requestUrl.getProtocol().toUpperCase().equals("HTTPS")) {
                HttpsURLConnection https = (HttpsURLConnection) requestUrl.openConnection();
                connection = https;
                if (isDeviceHost(requestUrl.getHost())) {
                    trustAllCertificates();
                    if (trustAllSocketFactory != null) {
                        https.setSSLSocketFactory(trustAllSocketFactory);
                    }
                }
                https.setHostnameVerifier(hostnameVerifier);
            } else {
                connection = (HttpURLConnection) requestUrl.openConnection();
            }
            connection.setRequestProperty("Content-Type", "image/jpeg");
            connection.setRequestProperty("Accept", "image/jpeg");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Only the connect phase is limited, to 5000 ms; no read timeout is set here.
            connection.setConnectTimeout(5000);

            try {
                OutputStream os = connection.getOutputStream();
                try {
                    OutputStreamWriter writer;
                    // The payload is written as UTF-8 text even though the headers declare JPEG.
                    // The writer and stream are closed before the response code is read, which
                    // completes the request body.
                    writer = new OutputStreamWriter(os, "UTF-8");
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                } finally {
                    os.close();
                }
                int response = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, leaves the result null and
                // is reported as a failure.
                if (response == 200) {
                    InputStream stream = connection.getInputStream();
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        AppRestarter.copyStream(stream, baos);
                        byte[] data = baos.toByteArray();
                        // decodeByteArray returns null for bytes that are not a decodable image,
                        // and that case also ends in onFailure.
                        result = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } finally {
                        stream.close();
                    }
                }
            } finally {
                // Runs whether or not writing or reading succeeded, so an opened connection is
                // released on every path.
                connection.disconnect();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread; if no callback is set, the result is dropped.
        if (bitmap != null) {
            if (callback != null) {
                callback.onSuccess(bitmap);
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    /**
     * Parses the device base URL from the shared MediaPlayerManager's current device info and
     * matches its host exactly. A null hostname gives false.
     */
    private static boolean isDeviceHost(String hostname) {
        MediaPlayerManager mgr = MediaPlayerManager.getInstance();
        Uri requestUri = Uri.parse(EzCastUrls.getDeviceBaseUrl(mgr.getDeviceInfo()));
        return requestUri != null && hostname != null && hostname.equals(requestUri.getHost());
    }

    /**
     * Accepts the current device's host by name and passes every other host to the platform's
     * default verifier.
     */
    public final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            MediaPlayerManager mgr = MediaPlayerManager.getInstance();
            Uri requestUri = Uri.parse(EzCastUrls.getDeviceBaseUrl(mgr.getDeviceInfo()));
            if (requestUri != null && hostname.equals(requestUri.getHost())) {
                return true;
            }
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public void trustAllCertificates() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }
        }
        };

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            trustAllSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
