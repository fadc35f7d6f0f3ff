/*
 * Tests network reachability by running one ping on a pool thread and reporting the result on the
 * main thread through a listener. The listener gets exactly one of its two callbacks per check.
 * The file also holds a helper that removes double quotes.
 */
package app.common;

import android.os.AsyncTask;

import java.io.IOException;

public class NetworkChecker {

    public interface ConnectivityListener {
        void onOnline();
        void onOffline();
    }

    public static void checkConnectivity(ConnectivityListener listener) {
        new AsyncTask<Void, Integer, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Ping 8.8.8.8 (or the address in the app.ping.address setting) to check connectivity
                boolean success = false;
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec("ping -c 1 " + System.getProperty("app.ping.address", "8.8.8.8"));
                    // Success means the ping command exited with status 0. Any exception or
                    // non-zero exit reports offline.
                    success = process.waitFor() == 0;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (process != null) {
                        // Destroyed in finally so the ping process does not outlive the check,
                        // whatever happened.
                        process.destroy();
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean available) {
                // onPostExecute runs on the main thread, so listener callbacks may update views.
                if (available) {
                    listener.onOnline();
                } else {
                    listener.onOffline();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes every double quote, not only surrounding ones, so "\"Home\"" becomes Home. Null or
     * empty input returns null.
     */
    public static String stripQuotes(String str) {
        if (str != null && !str.isEmpty()) {
            str = str.replaceAll("\"", "");
        } else {
            str = null;
        }
        return str;
    }

}
