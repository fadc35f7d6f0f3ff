package com.teltetix.iezvu.url.event.ezcast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.InstallService;
import com.teltetix.iezvu.url.event.AppUrlEvent;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class EzcastUrlEvent extends AppUrlEvent {

    /**
     * Maps the path label to an action; any label not listed, including an empty path, becomes
     * unknown.
     */
    public enum Action {
        back("back"), install("install"), download("download"),unknown("unknown");
        private String label;

        private Action(String label) {
            this.label = label;
        }
        public static Action fromLabel(String label) {
            for (Action action : values()) {
                if (action.label.equals(label)) {
                    return action;
                }
            }
            return unknown;
        }
    }

    public EzcastUrlEvent(String url) {
        super(url);
    }

    /**
     * Returns true whatever the action, even unknown, which matches no case and does nothing.
     */
    @Override
    public boolean handle(Activity context) {
        Action action = getAction();
        switch (action) {
            case back:
                context.finish();
                break;
            case download:
                download2(context, getQueryParameter("url"));
                break;
            case install:
                String uri = getQueryParameter("url");
                // without a url parameter, take the whole query string
                if (uri.isEmpty()) {
                    uri = getUrl().substring(getUrl().indexOf("?") + 1);
                }
                String res = AppUtils.resolveInstallLink(uri);
                // The dialog does not block, so handle returns before the user answers, and the
                // install starts from the Yes listener.
                showConfirmDialog(context, res);
                return true;
        }
        return true;
    }

    private Action getAction() {
        return Action.fromLabel(getPath());
    }

    private void download2(Context context, String urlString) {
        String url = "";
        URL mUrl;
        try {
            mUrl = new URL(urlString);
            mUrl.toURI();
            url = urlString;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = toHttpUrl(urlString);
        } catch (URISyntaxException e) {
            url = toHttpUrl(urlString);
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        String fileName = getFileName(urlString);
        String downloadDir = Environment.DIRECTORY_DOWNLOADS;
        request.setTitle("Airdisk" + fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(downloadDir,fileName);
        downloadManager.enqueue(request);
    }

    /**
     * Returns the text after the last "/". With no "/", lastIndexOf gives -1, so the whole string
     * is returned.
     */
    private String getFileName(String urlString) {
        return urlString.substring(urlString.lastIndexOf("/") + 1);
    }

    private String toHttpUrl(String urlString) {
        String url;
        String urlStr = urlString;
        String scheme = urlStr.startsWith("https://") ? "https://" : "http://";
        urlStr = urlStr.replace(scheme, "");
        String newUrlStr = Uri.encode(urlStr, "/:?&=");
        url = scheme + newUrlStr;
        return url;
    }

    private void showConfirmDialog(final Context context, final String url) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.start_download)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startInstall(context, url);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ignored
                    }
                }).create();
        alertDialog.show();
        // Both buttons are enlarged to text size 20 and the window alpha is set to 0.8, making the
        // dialog partly transparent.
        Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        okBtn.setTextSize(20);
        cancelBtn.setTextSize(20);
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.8f;
        window.setAttributes(lp);
    }
    /**
     * Passes the resolved link to InstallService in an Intent extra. If the service is already
     * running, it is not started again and the user only sees a downloading notice.
     */
    private void startInstall(Context context, String url) {
        if(!isInstallServiceRunning(context)){
            Intent serviceIntent = new Intent(context,InstallService.class);
            serviceIntent.putExtra("com.teltetix.iezvu.installservice.extralink",url);
            context.startService(serviceIntent);
        }else{
            AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.downloading)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ignored
                        }
                    }).create();
            alertDialog.show();
            Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okBtn.setTextSize(20);
            Window window = alertDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = 0.8f;
            window.setAttributes(lp);
        }
    }
    /**
     * Scans every running service, with no limit via Integer.MAX_VALUE, for one whose class name
     * matches InstallService.
     */
    private boolean isInstallServiceRunning(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (InstallService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getScheme() {
        return "ezcast://";
    }
}
