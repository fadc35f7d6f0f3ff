/*
 * Downloads an APK with the system DownloadManager and then opens the package installer on it. A
 * start intent carrying a link downloads that link directly; without one, the service reads a
 * stored JSON value, takes the "Android" object's url and version, and downloads that.
 * enqueueDownload records the download id and registers an inner receiver, which matches
 * completion broadcasts against that id. When the matching download completes, the receiver
 * unregisters itself, opens the file if it succeeded, and stops the service.
 */
package com.teltetix.iezvu;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.teltetix.ezcastpro.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallService extends Service {

    private DownloadManager downloadManager;
    /**
     * Only one receiver is kept; it is set to null once it has unregistered itself, so
     * enqueueDownload never unregisters it twice.
     */
    private DownloadCompleteReceiver receiver;
    /**
     * Id of the most recent enqueue; completion broadcasts for any other id are ignored.
     */
    private long downloadId;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means there is nothing to download, so the service stops instead of
        // waiting.
        if (intent != null) {
            handleIntent(intent);
        } else {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        String extraLink = intent.getStringExtra("com.teltetix.iezvu.installservice.extralink");

        if (extraLink != null) {
            downloadFromLink(extraLink);
        } else {
            checkForUpdate();
        }
    }

    public void downloadFromLink(String link) {
        // The literal "new" becomes part of the file name, e.g. the app name followed by
        // "new.apk".
        enqueueDownload("new", link);
    }

    public void checkForUpdate() {
        String versionJson = AppUtils.getString(this,
                "com.teltetix.iezvu.update_app_json", "");
        JSONObject json = parseAndroidInfo(versionJson);

        if (json == null) {
            showError();
            return;
        }

        String url = parseUrl(json);
        String version = parseVersion(json);
        // parseUrl returns an empty string when "url" is missing, so both null and empty mean
        // there is nothing to download.
        if (url != null && !url.isEmpty()) {
            enqueueDownload(version, url);
        } else {
            showError();
        }
    }

    private void showError() {
        Toast.makeText(this, "Some Error has occur, failed to download APK", Toast.LENGTH_LONG).show();
    }


    private void enqueueDownload(String versionName, String url) {
        // Any receiver still registered from an earlier call is dropped, so only the newest
        // download id is watched.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new DownloadCompleteReceiver();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setVisibleInDownloadsUi(false);
        // The version is joined directly to the app name, so version "2.1" gives the app name
        // followed by "2.1.apk" in the app's external files directory.
        request.setDestinationInExternalFilesDir(this, null, getString(R.string.app_name) + versionName + ".apk");

        downloadId = downloadManager.enqueue(request);
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is checked before the action, so finished downloads that this service did not
            // start are skipped.
            long id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            if(downloadId == id ) {
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    // The receiver is unregistered before the status query, so each download id is
                    // handled at most once.
                    context.unregisterReceiver(receiver);
                    receiver = null;
                    Cursor c = ((DownloadManager) context.getSystemService(DOWNLOAD_SERVICE)).query(query);
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            openDownloadedApk(context, c);
                        }
                    }
                    c.close();
                    // The service stops after any finished download, whether or not it succeeded.
                    stopSelf();
                }
            } else {
                return;
            }

        }

        private void openDownloadedApk(Context context, Cursor c) {
            String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            Uri apkUri = Uri.parse("file://" + filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = ((DownloadManager) context.getSystemService(DOWNLOAD_SERVICE)).getUriForDownloadedFile(downloadId);
            }
            // NEW_TASK is needed to start an activity from a non-activity context, and the read
            // grant lets the installer open the content URI.
            Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .setDataAndType(apkUri,
                            "application/vnd.android.package-archive");
            context.startActivity(promptInstall);
            stopSelf();
        }
    }

    private String parseUrl(JSONObject json) {
        String url = "";
        try {
            url = AppUtils.toDownloadUrl(json.getString(
                    "url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    private String parseVersion(JSONObject json) {
        // Returns an empty string when "version" is missing, so the file name then carries no
        // version.
        String version = "";
        try {
            version = json.getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

    private JSONObject parseAndroidInfo(String versionJson) {
        JSONObject androidInfo = null;

        try {
            // Keeps the root object if it has no "Android" entry.
            androidInfo = new JSONObject(versionJson);
            androidInfo = androidInfo.getJSONObject("Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return androidInfo;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
