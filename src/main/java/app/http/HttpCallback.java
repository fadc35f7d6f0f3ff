package app.http;

/** The answer of HttpRequester.requestAsync, on a pool thread: the response, or null when the request failed. */
public interface HttpCallback {

    void onResponse(HttpResponse response);
}
