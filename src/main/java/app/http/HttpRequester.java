/*
 * Sends GET, HEAD and POST requests with HttpURLConnection, each described by a string map whose
 * "method" key picks the handler in request(). Every handler opens its own connection, applies
 * optional JSON request properties, reads the response into a ResponseImpl and disconnects in
 * finally. Failures are logged and return null rather than throwing. requestAsync runs request()
 * on a pool of five threads and passes the possibly null result to the callback on that pool
 * thread.
 */
package app.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses HttpUrlConnection to send HTTP requests
 */
public class HttpRequester {
  /**
   * All requestAsync calls share this pool, so at most five requests run at once and the rest wait
   * in its queue.
   */
  ExecutorService executor;

  public HttpRequester() {
    executor = Executors.newFixedThreadPool(5);
  }

  /**
   * Pairs the body text with the header map returned to callers.
   */
  private class ResponseImpl implements HttpResponse {
    private String body;
    private Map<String, List<String>> headers;

    public ResponseImpl(String body, Map<String, List<String>> headers) {
      this.body = body;
      this.headers = headers;
    }

    public Map<String, List<String>> getHeaders() {
      return headers;
    }

    public String getBody() {
      return body;
    }
  }

  /**
   * Copies in 4096-byte chunks until read returns 0 or -1, then flushes. Neither stream is closed
   * here.
   */
  public static void copyStream(InputStream is, OutputStream os) throws IOException {
    byte[] read_data = new byte[4096];
    int size_read = is.read(read_data, 0, 4096);
    while (size_read > 0) {

      os.write(read_data, 0, size_read);

      size_read = is.read(read_data, 0, 4096);
    }
    os.flush();
  }

  /**
   * Skips the null key, which HttpURLConnection uses for the status line. The value lists are put
   * in by reference, not copied.
   */
  private Map<String, List<String>> copyHeaders(Map<String, List<String>> srcMap) {
    Map<String, List<String>> ret = new HashMap<String, List<String>>();

    if (null != srcMap) {
      for (String key : srcMap.keySet()) {
        if (key != null) {
          ret.put(key, srcMap.get(key));
        }
      }
    }

    return ret;
  }

  /**
   * Each JSON key becomes a request header, with its value read as a string. A null properties
   * string is skipped, and invalid JSON is logged and ignored.
   */
  private void applyProperties(HttpURLConnection conn, String properties) {
    if (properties != null) {
      try {
        JSONObject jsonObject = new JSONObject(properties);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          String value = jsonObject.getString(key);
          conn.setRequestProperty(key, value);
        }
      } catch (JSONException e) {
        Log.e("HttpRequestHelper", "cannot decode json string: " + properties + " with exception: " + e.getMessage());
      }
    }

  }

  /**
   * Sets a 20 s connect timeout and a 25 s read timeout, and turns on caching and same-protocol
   * redirect following.
   */
  private void configureGet(Map<String, String> request, HttpURLConnection conn) throws ProtocolException {
    conn.setRequestMethod("GET");
    conn.setRequestProperty("charset", "utf-8");
    conn.setConnectTimeout(20 * 1000);
    conn.setReadTimeout(25 * 1000);
    conn.setDoInput(true);
    conn.setUseCaches(true);
    conn.setInstanceFollowRedirects(true);

    applyProperties(conn, request.get("properties"));
  }

  /*
   * request should contains: url: The URL to connect to. properties: Contains any
   * request properties to set, as a JSON formatted string: {"key1": "val1", "key2":
   * "val2"}
   */
  private HttpResponse requestGet(Map<String, String> request) {
    HttpURLConnection conn = null;
    ResponseImpl rc = null;
    try {
      Date dt = new Date();

      String urlStr = request.get("url");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // At most four connections are made. The loop repeats only while the status is 3xx and hops
      // remain, following the Location header itself. If every attempt returns 3xx, it stops after
      // the fourth and keeps that body.
      int maxHops = 4;
      int statusCode;

      do {
        // Disconnects the previous hop before the next one is opened.
        if (conn != null) {
          conn.disconnect();
        }
        URL url = new URL(urlStr);
        conn = (HttpURLConnection) url.openConnection();

        configureGet(request, conn);

        // Cleared so that only the last hop's body is kept.
        bos.reset();

        // The body is read before the status is fetched. getInputStream throws for error statuses,
        // which reaches the catch blocks and returns null.
        copyStream(conn.getInputStream(), bos);

        statusCode = conn.getResponseCode();
        if (statusCode / 100 == 3) {
          urlStr = conn.getHeaderField("Location");
        }
      } while (--maxHops > 0 && (statusCode / 100) == 3);

      // Decoded with the platform default charset.
      String stringResponse = bos.toString();

      // Any error-stream content is only logged.
      InputStream errors = conn.getErrorStream();
      if (errors != null) {
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        copyStream(errors, es);
        Log.e("HttpRequestHelper", "[HttpURLConnection] requestGet - Faild:" + es.toString());
      }
      Date dt2 = new Date();
      Log.i("HttpRequestHelper", "[HttpURLConnection] requestGet - Read stream length: " + stringResponse.length() + " - "
          + (dt2.getTime() - dt.getTime()) / 1000.0 + " seconds for url: " + request.get("url") + "response code:"
          + conn.getResponseCode() + ", " + conn.getResponseMessage() );

      // An empty body returns null, as does any exception.
      if (stringResponse.length() > 0) {
        rc = new ResponseImpl(stringResponse, conn.getHeaderFields());
      }
    } catch (IOException e) {
      Log.e("HttpRequestHelper", "requestGet failed", e);
    } catch (Exception e1) {
      Log.e("HttpRequestHelper", "requestGet failed", e1);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return rc;
  }

  /*
   * request should contains: "url": the HEAD request URL. "am_properties": Any
   * request properties to set on the connection object, as a JSON formatted
   * string: {"key1": "val1", "key2": "val2"}. "am_redirect": If the value of this
   * property is parsed as false by the Java Boolean class, redirects are not
   * followed.
   */
  private HttpResponse requestHead(Map<String, String> request) {
    ResponseImpl rc = null;
    String url = request.get("url");
    String properties = request.get("am_properties");
    String redirectValue = request.get("am_redirect");

    HttpURLConnection conn = null;
    try {
      Date dt = new Date();
      URL __url = new URL(url);
      conn = (HttpURLConnection) __url.openConnection();

      // new Boolean(String) is true only for "true" in any letter case, so any other am_redirect
      // value turns redirect following off. A missing value leaves the connection's default.
      Boolean doRedirect = true;
      if (null != redirectValue) {
        doRedirect = new Boolean(redirectValue);
      }

      if (!doRedirect)
        conn.setInstanceFollowRedirects(doRedirect);

      conn.setRequestMethod("HEAD");
      conn.setConnectTimeout(20 * 1000);
      conn.setReadTimeout(25 * 1000);

      applyProperties(conn, properties);

      // getResponseCode sends the HEAD request.
      int status = conn.getResponseCode();
      String stringResponse;
      Date dt2 = new Date();
      Log.i("HttpRequestHelper", "[HttpURLConnection] requestHead - " + (dt2.getTime() - dt.getTime()) / 1000.0 + " seconds for url: "
          + request.get("url"));

      Map<String, List<String>> responseHeaders = conn.getHeaderFields();

      Log.d("HttpRequestHelper", "status: " + status);

      // Only 3xx statuses give a result, with a null body and the headers from copyHeaders; every
      // other status returns null. Same-protocol redirects are already followed by the connection
      // unless following was turned off.
      if (300 <= status && status < 400) {
        stringResponse = null;
        rc = new ResponseImpl(stringResponse, copyHeaders(responseHeaders));
      }
    } catch (IOException e) {
      Log.e("HttpRequestHelper", "requestHead failed", e);
    } catch (Exception e1) {
      Log.e("HttpRequestHelper", "requestHead failed", e1);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

    return rc;
  }

  /**
   * Sends the optional "body" value as UTF-8 with an optional "contentType" header, then reads the
   * response as a GET does, but without the redirect loop. An empty body or any exception returns
   * null.
   */
  private HttpResponse requestPost(Map<String, String> request) {
    ResponseImpl rc = null;
    URL url;
    HttpURLConnection conn = null;
    try {
      Date dt = new Date();
      url = new URL(request.get("url"));

      conn = (HttpURLConnection) url.openConnection();

      conn.setRequestMethod("POST");
      conn.setRequestProperty("charset", "utf-8");
      conn.setConnectTimeout(20 * 1000);
      conn.setReadTimeout(25 * 1000);
      conn.setDoInput(true);

      applyProperties(conn, request.get("properties"));

      String body = request.get("body");
      // Without a body, no output stream is opened and the POST is sent with no content.
      if (null != body) {
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        if (null != request.get("contentType"))
          conn.setRequestProperty("Content-Type", request.get("contentType"));
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        // The body is sent encoded as UTF-8.
        wr.write(request.get("body").getBytes("UTF-8"));
        wr.flush();
      }

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      copyStream(conn.getInputStream(), bos);
      String stringResponse = bos.toString();
      Date dt2 = new Date();
      Log.i("HttpRequestHelper", "[HttpURLConnection] requestPost - Read stream length: " + stringResponse.length() + " - "
          + (dt2.getTime() - dt.getTime()) / 1000.0 + " seconds for url: " + request.get("url"));

      if (stringResponse.length() > 0) {
        rc = new ResponseImpl(stringResponse, conn.getHeaderFields());
      }
    } catch (IOException e) {
      Log.e("HttpRequestHelper", e.getMessage());
    } catch (Exception e1) {
      Log.e("HttpRequestHelper", e1.getMessage());
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return rc;
  }

  public HttpResponse request(final Map<String, String> request) {
    HttpResponse rc = null;
    // A missing "method" key means GET. Matching is case-sensitive, so "post" is sent as GET.
    String method = "GET";
    if (request.get("method") != null)
      method = request.get("method");

    // Any method other than POST or HEAD is sent as GET
    switch (method) {
    case "POST":
      rc = requestPost(request);
      break;
    case "HEAD":
      rc = requestHead(request);
      break;
    default:
      rc = requestGet(request);
      break;
    }

    return rc;
  }

  public void requestAsync(final Map<String, String> request, final HttpCallback callback) {
    // The returned Future is dropped, so an exception thrown in run() never reaches the caller.
    executor.submit(new Runnable() {
      @Override
      public void run() {
        HttpResponse response = request(request);
        // The callback is optional and runs on the executor's thread.
        if (callback != null) {
          callback.onResponse(response);
        }
      }
    });
  }

}
