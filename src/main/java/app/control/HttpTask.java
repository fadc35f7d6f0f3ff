package app.control;

import com.teltetix.iezvu.AsyncDataFromHttp;

/**
 * A GET off the UI thread (AsyncDataFromHttp) whose answer goes to an HttpTaskCallback:
 * executeOnExecutor(executor, url).
 */
public class HttpTask extends AsyncDataFromHttp {

    /**
     * The body on success, onFailure otherwise. Callers answer under one of two names (onSuccess or
     * onResponseReceived); each leads to the other, so an implementation gives one of them.
     */
    public interface HttpTaskCallback extends AsyncDataFromHttp.FetchListener {
        void onFailure();

        default void onSuccess(String response) {
            onResponseReceived(response);
        }

        default void onResponseReceived(String response) {
            onSuccess(response);
        }
    }

    public void setCallback(HttpTaskCallback callback) {
        setListener(callback);
    }
}
