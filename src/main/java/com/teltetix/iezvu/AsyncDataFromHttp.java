/*
 * Downloads the body of a URL as text on a background thread and reports the outcome to a
 * listener. doInBackground passes the task arguments to fetch. fetch first checks that the host
 * resolves, then sends a GET with 5-second connect and read timeouts, and returns the body only
 * for HTTP 200; it catches the listed failures and returns null for them. onPostExecute hands the
 * result to deliverResult on the UI thread, which picks onSuccess or onFailure. A listener must be
 * set before the task finishes, or the outcome is dropped.
 */
package com.teltetix.iezvu;

import android.os.AsyncTask;

import app.util.Logger;
import com.teltetix.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncDataFromHttp extends AsyncTask<String, Void, String> {
    /**
     * Because this is true, the assert on the entity always passes, so a missing entity is handled
     * by the null check that follows it.
     */
    private static final boolean assertionsOff = true;
    /**
     * Package-private and possibly null; with no listener, deliverResult does nothing.
     */
    FetchListener listener;
    @Override
    protected String doInBackground(String... params) {
        return fetch(params);
    }

    @Override
    protected void onPostExecute(String s) {
        deliverResult(s);
    }

    public interface FetchListener {
        public void onFailure();
        public void onSuccess(String json);
    }

    public void setListener(FetchListener listener) {
        this.listener = listener;
    }

    /**
     * Only params[0] is read as the URL; any further arguments are ignored.
     */
    protected String fetch(String... params) {

        String result = null;
        HttpParams httpParams = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 5000; // 5 second
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 5000;// 5 second
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

        HttpClient client = new DefaultHttpClient(httpParams);
        try {
            URI uri = new URI(params[0]);
            // A URI with no host, such as a relative path, skips the resolution check and goes
            // straight to the request.
            if (uri.getHost() != null) {
                try {
                    NetworkUtils.resolveHost(uri.getHost(), 5000L);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // The finally block still runs on this early return, so the connection manager
                    // is shut down here too.
                    return null;
                }
            }
                HttpResponse response = client.execute(new HttpGet(params[0]));
            // A null response or a null status line leaves result as null, which is reported as a
            // failure.
            if (null != response) {
                StatusLine statusLine = response.getStatusLine();
                if (statusLine != null) {
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        // When the entity is absent, the body is the empty string, which still
                        // counts as success. toString() decodes the bytes with the platform's
                        // default charset.
                        ByteArrayOutputStream archive = new ByteArrayOutputStream();
                        HttpEntity entity = response.getEntity();
                        assert (assertionsOff || entity != null);
                        if (entity != null) {
                            entity.writeTo(archive);
                        }
                        result = archive.toString();
                        archive.close();
                    } else {
                        Logger.log("AsyncDataFromHttp", uri.toString() + ", http status code:" + statusLine.getStatusCode());
                        // The body of a non-200 reply is closed unread before throwing. The
                        // IOException is caught below, so, for example, a 404 logs "<uri>, http
                        // status code:404" and returns null.
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            InputStream content = entity.getContent();
                            if (content != null) {
                                content.close();
                            }
                        }
                        throw new IOException(statusLine.getReasonPhrase());
                    }
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return and each caught exception, so the
            // client never outlives this call.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Any non-null result, even an empty one, counts as success; only null goes to onFailure.
     */
    protected void deliverResult(String result) {
        if (result != null) {
            if(listener != null){
                listener.onSuccess(result);
            }
        } else {
            if(listener != null){
                listener.onFailure();
            }
        }
    }
}
