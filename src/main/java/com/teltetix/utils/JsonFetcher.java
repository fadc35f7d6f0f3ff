/*
 * Adapts AsyncDataFromHttp's FetchListener to a two-method callback, one method for the fetched
 * JSON text and one for failure.
 */
package com.teltetix.utils;

import com.teltetix.iezvu.AsyncDataFromHttp;

/**
 * GETs a JSON document off the UI thread (AsyncDataFromHttp): fetch(callback), then
 * executeOnExecutor(executor, url).
 */
public class JsonFetcher extends AsyncDataFromHttp {

    public interface JsonFetchCallback {
        void onFetched(String json);

        void onFetchFailed();
    }

    /**
     * Only registers the callback. The request starts when the task is executed with a URL, so
     * this must be called first.
     */
    public void fetch(final JsonFetchCallback callback) {
        setListener(new FetchListener() {
            @Override
            public void onFailure() {
                callback.onFetchFailed();
            }

            @Override
            public void onSuccess(String json) {
                callback.onFetched(json);
            }
        });
    }
}
