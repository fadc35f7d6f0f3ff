/*
 * Lets the user pick an image, audio or video document in the system picker and routes it to a
 * player, a photo viewer or an error dialog. onCreate opens the picker, and onActivityResult
 * either finishes the host or hands the pick to handleResult. A pick that needs copying goes to a
 * DownloadTask thread, which shares stopRequested with the UI and posts results back through a
 * main-looper handler. Error OK, progress Cancel and back each reopen the picker, so the page
 * loops until the picker is cancelled.
 */
package com.teltetix.iezvu;

import app.auth.MimeTypes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util2.StreamingStandby;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.ezdisplay.activity.PhotoViewerFragment;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.control.MediaPlayerManager;

import app.util2.AppRestarter;

import playlist.PlaylistJson;

public class SafFragment extends Fragment implements BackPressHandler {
    final static String TAG = SafFragment.class.toString();

    /**
     * Tag of the photo viewer added by openPhotoViewer, which onBackPressed uses to find and
     * remove it.
     */
    private String fragmentTag = null;

    /**
     * Host activity, set in onAttach; the dialogs, the MIME lookup and releaseCache use it.
     */
    private Context context = null;

    private ProgressDialog progressDialog = null;

    /**
     * Bound to the main looper in onAttach so downloadFile can post results from its worker thread
     * to the UI.
     */
    private Handler handler = null;

    /**
     * Written by Cancel on the UI thread and read by readStream on the download thread, hence
     * volatile. It is cleared before each download and when it aborts one.
     */
    private volatile boolean stopRequested = false;

    private SketchFragment.SketchVisibilityListener sketchListener = null;

    /**
     * Buffers the whole stream in memory, 1024 bytes at a time. After each read, a set
     * stopRequested is cleared and an Exception with message "stopMedia" is thrown; downloadFile
     * treats that as a quiet cancel. An empty stream gives an empty array.
     */
    private byte[] readStream(InputStream input) throws IOException, Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int l;
        while ((l = input.read(buffer)) != -1) {
            if (stopRequested) {
                stopRequested = false;
                throw new Exception("stopMedia");
            }

            bos.write(buffer, 0, l);
        }

        return bos.toByteArray();
    }

    interface SaveCallback {
        void onFileSaved(Object object);
    }

    /**
     * Arguments must be set. A missing key gives null, which is passed on as is to the player and
     * the photo viewer.
     */
    private DeviceInfo getDeviceInfo() {
        Bundle arguments = getArguments();
        return arguments.getParcelable("device info bundle key");
    }

    /**
     * Returns the first row's DISPLAY_NAME, or null when the query yields no cursor or no rows.
     * The cursor is closed either way.
     */
    @SuppressLint("NewApi")
    private String queryDisplayName(Uri uri) {
        Cursor returnCursor =
                getActivity().getContentResolver().query(uri, null, null, null, null, null);
        String filename = null;

        if (returnCursor != null) {
            try {
                if (returnCursor.moveToFirst()) {
                    filename =
                            returnCursor.getString(returnCursor.
                                    getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                returnCursor.close();
            }
        }

        return filename;
    }

    /**
     * The photo list is checked first, so a type it lists counts as 2 even if it starts with
     * video/ or audio/. For example, "application/pdf" gives 0. The prefix checks need a non-null
     * type.
     */
    final int getMediaType(String type) {
        // 2: photo, 1: video or audio, 0: not supported
        if (MimeTypes.findMatch(type, PhotoViewerFragment.SUPPORTED_TYPES) != null) {
            return 2;
        } else if (type.startsWith("video/") || type.startsWith("audio/")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Expects a cursor with at least one row: it reads DISPLAY_NAME from the first row without
     * checking the query result or moveToFirst.
     */
    private String getFileName(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        try {
            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            return cursor.getString(nameIndex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Stream URIs are dispatched at once, and video or audio opens the player on the content URI.
     * Everything else is copied locally first, and DownloadCallback classifies it again
     * afterwards. So an unsupported type reaches the error dialog only after the copy has
     * finished.
     */
    private void handleResult(Intent data) {
        Uri uri = data.getData();

        final String fileType = context.getContentResolver().getType(uri);

        if (isStreamUri(uri)) {
            dispatchMedia(getMediaType(fileType), uri);
        } else if (1 == getMediaType(fileType)) {
            openVideoPlayer(uri);
        } else {
            // Progress is shown first so Cancel is available during the copy. Clearing
            // stopRequested keeps a leftover Cancel from aborting this download.
            showProgress(true);
            stopRequested = false;
            new Thread(new DownloadTask(SafFragment.this, fileType, uri)).start();
        }
    }

    /**
     * Packs the URI, its display name and a one-item playlist into a bundle, then asks
     * MediaPlayerManager to open its mirror window with it. getFileName queries the resolver
     * twice.
     */
    private void openVideoPlayer(Uri uri) {
        Bundle bundle = new Bundle();
        Bundle webInfo = new Bundle();

        webInfo.putString("com.teltetix.MediaPlayerWindow.title", getFileName(uri));
        webInfo.putString("com.teltetix.remote.webUrl", "");
        webInfo.putString("com.teltetix.MediaPlayerWindow.sid", "");
        webInfo.putString("com.teltetix.MediaPlayerWindow.thumbnail", "");

        bundle.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", webInfo);
        bundle.putLong("total_duration", -1);
        bundle.putLong("current_time", 0);
        bundle.putString("media_url", uri.toString());

        final MediaItem item = new VideoMediaItem(uri.toString(), "", getFileName(uri), "", "", "", "");
        bundle.putString("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key", PlaylistJson.toJson(new ArrayList<MediaItem>() {{
                    add(item);
                }}, 0));
        bundle.putBoolean("autoplay", true);
        bundle.putBoolean("show_open_file_menu_item", false);
        bundle.putString("subtitle_path", "");
        bundle.putInt("starting_image_res_id", R.raw.ezcast_startstreaming);

        bundle.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", getDeviceInfo());

        MediaPlayerManager.getInstance().setActivity(getActivity());
        MediaPlayerManager.getInstance().startMirrorWindow(getActivity(), bundle, 3);
    }

    /**
     * Stops any current streaming, then adds a PhotoViewerFragment over saf_root_view. Its
     * arguments are a copy of this fragment's arguments plus the device info and the URI. It goes
     * on the back stack under fragmentTag.
     */
    private void openPhotoViewer(Uri uri) {
        MediaPlayerManager.getInstance().stopStreaming(getActivity());

        fragmentTag = PhotoViewerFragment.class.toString();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
        Bundle arguments = new Bundle(getArguments());
        arguments.putParcelable("com.teltetix.WifiDisplayFragment.device_info", getDeviceInfo());
        arguments.putParcelable("content_uri", uri);
        arguments.putBoolean("show_open_file_menu_item", false);
        photoViewerFragment.setArguments(arguments);
        photoViewerFragment.setVisibilityListener(sketchListener);
        fragmentTransaction.add(R.id.saf_root_view, photoViewerFragment, fragmentTag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    /**
     * Calls releaseCache, then opens ACTION_OPEN_DOCUMENT limited to openable images, audio and
     * video. The result arrives in onActivityResult under request code 5566.
     */
    private void openFilePicker() {
        releaseCache();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String[] mimeTypes = {"image/*", "audio/*", "video/*"};

        String dataType = "";
        if (Build.VERSION.SDK_INT >= 19) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            dataType = "*/*";
        } else {
            for (int i = 0; i < mimeTypes.length; i++) {
                dataType += mimeTypes[i] + "|";
            }

            dataType = dataType.substring(0, dataType.length() - 1);
        }

        intent.setType(dataType);

        startActivityForResult(intent, 5566);
    }

    /**
     * Takes a getMediaType code. Code 0 shows an error dialog whose OK reopens the picker; a code
     * outside 0 to 2 does nothing.
     */
    final void dispatchMedia(int mediaType, Uri uri) {
        switch (mediaType) {
            case 1:
                openVideoPlayer(uri);
                break;
            case 2:
                openPhotoViewer(uri);
                break;
            case 0:
                showErrorDialog(getString(R.string.cloud_storage_icon_text), getString(R.string.message_unsupported_corrupted_file));
        }
    }

    private boolean isStreamUri(Uri uri) {
        Object result =
                AppRestarter.resolveStream(getActivity(), uri);

        if (result != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the DownloadTask thread and copies the document into EZCast under external storage.
     * The file name is the formatted current date followed directly by the display name. A null
     * name becomes "null" through String.valueOf, and getName drops any path parts.
     */
    final void downloadFile(Uri uri, final SaveCallback callback) {
        try {
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d, ''yy");
            String displayName = new File(String.valueOf(queryDisplayName(uri))).getName();
            final String path =
                    Environment.getExternalStorageDirectory() + "/EZCast/" + format.format(date) + displayName;

            final File file = new File(path);

            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            InputStream inputStream =
                    getActivity().getContentResolver().openInputStream(uri);
            byte[] data;
            try {
                data = readStream(inputStream);
            } finally {
                inputStream.close();
            }
            writeFile(data, path);

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFileSaved(file);
                    }
                });
            }
        } catch (Exception e) {
            // Cancel has already dismissed the progress dialog and reopened the picker, so nothing
            // is shown here.
            if ("stopMedia".equals(e.getMessage())) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    showErrorDialog(getString(R.string.cloud_storage_icon_text), getString(R.string.message_streaming_invalid_url));
                }
            });
        }
    }

    private void releaseCache() {
        StreamingStandby.startStandbyImage(context);
    }

    /**
     * Builds the dialog once and reuses it. Back and outside touches do not close it, so Cancel is
     * its only exit, and Cancel reopens the picker without waiting for the copy to stop.
     */
    final void showProgress(boolean enable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);

            progressDialog.setTitle(getString(R.string.cloud_storage_icon_text));
            progressDialog.setCancelable(false);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            stopRequested = true;
                            openFilePicker();
                        }
                    }
            );
        }

        if (enable) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Non-cancelable, with OK as the only exit; OK reopens the picker, so each error leads back to
     * file selection.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        alertDialog.setTitle(title);
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openFilePicker();
                    }
                });

        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void writeFile(byte[] data, String file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);

        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Any other request code, or a non-OK result, finishes the host activity. An OK result with
     * null data does nothing and leaves no picker open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5566 &&
                resultCode == Activity.RESULT_OK) {
            if (data != null) {
                handleResult(data);
            }
        } else {
            // exit SafFragment if user cancel or error
            getActivity().finish();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Removes the photo viewer found by fragmentTag, if there is one, then reopens the picker.
     * Always returns true.
     */
    @Override
    public boolean onBackPressed() {
        if (fragmentTag != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment != null) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
            }
        }

        openFilePicker();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openFilePicker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_saffragment, container, false);
    }

    /**
     * The listener reaches a photo viewer only when openPhotoViewer creates one, so it must be set
     * before a photo is shown.
     */
    public void setSketchListener(SketchFragment.SketchVisibilityListener sketchListener) {
        this.sketchListener = sketchListener;
    }
}
