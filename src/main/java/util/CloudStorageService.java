package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the app's cloud service can be reached now: a network with Internet is up. Cloud
 * lookups (e.g. a receiver's Miracast data) are skipped otherwise.
 */
public class CloudStorageService {
    public static boolean isCloudEnabled(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
