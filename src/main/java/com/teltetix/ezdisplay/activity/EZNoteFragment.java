/*
 * Shows a live preview of the current device's screen and lets the user snap frames into a meeting
 * note. Each snap becomes a PNG plus a slide entry in noteJson, and noteJson is saved to
 * manifest.json in the note directory. A self-rescheduling refreshRunnable downloads a fresh
 * preview about every 3 s while no snapshot is selected. Selecting a thumbnail in SnapAdapter sets
 * selectedImage, which cancels the refresh and shows that file, and deselecting restarts the
 * refresh. The SnapAdapter selection, selectedImage and the refresh loop are shared state and must
 * change together. The note directory can be zipped and saved locally, shared through another app,
 * or uploaded to the server.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.helper.NoteStorage;
import com.teltetix.ezdisplay.helper.PreviewDownloader;
import com.teltetix.ezdisplay.utils.IsoDateUtils;
import com.teltetix.ezdisplay.utils.FileUtils;
import app.util2.ImageLoaderHolder;
import com.teltetix.ezdisplay.utils.ZipUtils;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.activity.AccountLoginActivity;
import com.teltetix.iezvu.config.SystemInfo;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.AccountHelper;
import com.teltetix.iezvu.helper.UrlParamHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import core.base.network.entity.upload.ProgressListener;
import core.base.network.entity.upload.ProgressMultipartEntity;
import core.base.tools.DebugLog;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZNoteFragment extends Fragment {
    private static final String TAG = "EZNoteFragment";

    /**
     * Every UI update, header refresh and preview cycle is posted to this single main-looper
     * handler. That is why removeCallbacks on it can cancel a pending refreshRunnable.
     */
    final private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in onCreateView and null before then. It reposts itself only from a successful
     * download, so the preview loop stops after a failed download until scheduleRefresh runs
     * again.
     */
    private Runnable refreshRunnable;
    private String previewUrl;
    private String deviceName;
    private DeviceInfo device;
    /**
     * Most recent downloaded preview frame. showSelectedImage uses it to put the live view back
     * immediately after deselecting, instead of waiting for the next download.
     */
    private Bitmap lastPreview;
    /**
     * Used only to timestamp log lines for the start and for each finished download.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy HH:mm");

    private ImageViewTouch airView;
    private ImageView snapButton;
    private ImageView sketchButton;
    private ImageView exportButton;
    private ImageView deleteButton;
    private ImageView backButton;
    private ImageView newNoteButton;
    private RecyclerView snapList;
    private TextView titleView;
    private TextView dateView;
    private TextView locationView;
    private SnapAdapter snapAdapter;

    /**
     * Toggled by toggleDeleteMode. Adapter binding, confirmNewNote and the pinch handler all read
     * it to show delete icons or to block snapshot and new-note actions.
     */
    private boolean deleteMode;
    private MeetingInfoDialog meetingDialog;

    /**
     * Note model: created (ISO date), title, meeting-location and slides, an array of objects
     * keyed by image-filename and note. A slide is linked to its thumbnail only by that file name.
     * saveManifest serialises this object, so it must be non-null before any save.
     */
    private JSONObject noteJson;
    private ScaleGestureDetector scaleDetector;
    /**
     * Null means live-preview mode. Non-null means this snapshot is shown in airView and the
     * refresh loop is cancelled. SnapAdapter writes it together with its own selectedPosition so
     * the two stay in step.
     */
    private File selectedImage;
    /**
     * Application context captured in onViewCreated. The export task uses it from a background
     * thread instead of calling getActivity() there.
     */
    private Context appContext;

    /**
     * RecyclerView adapter over the snapshot PNG files. selectedPosition indexes into files, with
     * -1 for no selection. Each selection change also updates the fragment's selectedImage and
     * starts or cancels the preview refresh.
     */
    private class SnapAdapter extends RecyclerView.Adapter<SnapAdapter.SnapViewHolder> {
        final EZNoteFragment outerFragment() {
            return EZNoteFragment.this;
        }

        public class SnapViewHolder extends RecyclerView.ViewHolder {
            public ImageView snapImage;
            public ImageView deleteIcon;

            public SnapViewHolder(View v) {
                super(v);
                snapImage = (ImageView) v.findViewById(R.id.snap_item);
                deleteIcon = (ImageView) v.findViewById(R.id.button_delete);
            }

            @Override
            public String toString() {
                return super.toString();
            }

        }

        /**
         * Starts newest-name-first from disk. Later additions from syncWithDisk are placed by
         * lastModified, and deletions remove entries one by one.
         */
        private ArrayList<File> files = new ArrayList<File>();

        private final File cacheDir;
        private int selectedPosition = -1;

        /**
         * Calls getActivity(), so the adapter can only be built while the fragment is attached.
         * The exists() check matters because listFiles yields null for a missing directory.
         * Loading existing PNGs here brings back snapshots left from an earlier session.
         */
        public SnapAdapter() {
            super();

            cacheDir = new File(getActivity().getCacheDir(), "eznote");
            if (cacheDir.exists()) {
                File[] snaps = listPngFiles(cacheDir);
                for (File f : snaps) {
                    files.add(f);
                }
            }
        }

        /**
         * Keeps only names ending in .png and sorts them in descending name order.
         */
        private File[] listPngFiles(File dir) {
            File[] snaps = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().endsWith(".png")) {
                        return true;
                    }
                    return false;
                }

            });

            // Newest names first.
            Arrays.sort(snaps, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // The arguments are compared in reverse (rhs to lhs), which makes the order
                    // descending. For example, a.png, c.png, b.png become c.png, b.png, a.png.
                    return rhs.getName().compareTo(lhs.getName());
                }

            });

            return snaps;
        }

        /**
         * Drops every thumbnail and the selection. scheduleRefresh restarts the live preview
         * because nothing is selected any more.
         */
        public void clear() {
            selectedPosition = -1;
            files.clear();
            selectedImage = null;
            scheduleRefresh();
            notifyDataSetChanged();
        }

        /**
         * Saves the old index before resetting it so that row can be redrawn without its
         * highlight. For example, with item 2 selected, row 2 is rebound white and the view
         * returns to live preview at zoom 1.
         */
        public void clearSelection() {
            int toUnselectPosition = selectedPosition;
            selectedPosition = -1;
            selectedImage = null;

            scheduleRefresh();
            notifyItemChanged(toUnselectPosition);

            resetZoom();
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        @Override
        public void onBindViewHolder(final SnapViewHolder holder, int position) {
            // The selected row gets the highlight background. Every other row is reset to white,
            // because recycled holders keep the colour from their previous item.
            if (selectedPosition == position) {
                holder.itemView.setBackgroundColor(Color.parseColor("#ffae98"));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // In delete mode each thumbnail shrinks to 90% and shows its delete icon. Leaving the
            // mode restores scale 1 and hides the icon.
            if (deleteMode) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.snapImage.setScaleX(0.9f);
                holder.snapImage.setScaleY(0.9f);

            } else {
                holder.deleteIcon.setVisibility(View.GONE);
                holder.snapImage.setScaleX(1f);
                holder.snapImage.setScaleY(1f);
            }

            // The file is captured at bind time for the delete handler. The click handlers still
            // re-read the position, because rows shift after inserts and removals.
            final File file = files.get(position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current index, not the stale position
                    // passed to onBindViewHolder.
                    int currentPosition = holder.getAdapterPosition();

                    // Tapping the selected thumbnail again deselects it, resets the zoom and
                    // restarts the live preview.
                    if (selectedPosition == currentPosition) {
                        selectedPosition = -1;
                        selectedImage = null;
                        resetZoom();

                        scheduleRefresh();
                        notifyItemChanged(currentPosition);
                    } else {
                        // The previously selected row must be rebound so its highlight is cleared
                        // before the new row is marked.
                        if (selectedPosition != -1) {
                            notifyItemChanged(selectedPosition);
                        }

                        selectedPosition = currentPosition;
                        notifyItemChanged(selectedPosition);

                        // Switching to a snapshot stores it in the fragment, stops pending
                        // refreshes so a download cannot replace it, and posts the display of the
                        // file.
                        outerFragment().selectedImage = files.get(currentPosition);
                        cancelRefresh();
                        showSelectedImage();
                    }
                }

            });

            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = holder.getAdapterPosition();

                    // Deleting the shown snapshot drops the selection first, so the view falls
                    // back to live preview.
                    if (selectedPosition == currentPosition) {
                        selectedPosition = -1;
                        selectedImage = null;

                        scheduleRefresh();
                    }

                    // The contains check skips a tap on a row whose file was already removed from
                    // the list.
                    if (files.contains(file)) {
                        file.delete();

                        try {
                            // Only the first slide whose image-filename matches the deleted file
                            // is removed. That keeps the manifest in step with the thumbnails once
                            // it is saved.
                            JSONArray slideArray = noteJson.getJSONArray("slides");
                            for (int i = 0; i < slideArray.length(); i++) {
                                JSONObject slide = (JSONObject) slideArray.get(i);
                                if (slide.getString("image-filename").equals(file.getName())) {
                                    slideArray.remove(i);
                                    break;
                                }
                            }
                            noteJson.put("slides", slideArray);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        files.remove(file);
                        notifyItemRemoved(currentPosition);
                        // Keeps the selection on the same file after a row before it goes away.
                        // For example, with item 3 selected and item 1 deleted, the selection
                        // becomes 2.
                        if (selectedPosition > currentPosition) {
                            selectedPosition--;
                        }

                    }
                }

            });

            // The file URI is passed to the image loader in decoded form to load the thumbnail
            // into this holder.
            String imageUri = Uri.decode(Uri.fromFile(file).toString());
            ImageLoaderHolder.getImageLoader(getActivity()).displayImage(imageUri, holder.snapImage);
        }

        @Override
        public SnapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snap_item, parent, false);
            return new SnapViewHolder(view);
        }

        /**
         * Used after a snapshot is taken without opening the editor. It returns to live preview
         * and pulls the new file from disk into the list.
         */
        public void deselectAndRefresh() {
            selectedPosition = -1;
            selectedImage = null;

            scheduleRefresh();
            syncWithDisk();
        }

        /**
         * Precondition: files is not empty, because files.get(0) would throw otherwise. After
         * syncWithDisk the newly taken snapshot normally sits at index 0, so this selects it and
         * stops the refresh.
         */
        public void selectFirst() {
            selectedPosition = 0;
            selectedImage = files.get(selectedPosition);
            cancelRefresh();
            notifyItemChanged(0);
        }

        /**
         * Only counts are compared. When disk and list have the same size, nothing is added, and
         * the adapter only rebinds if there is a selection. Each new file goes before the first
         * listed file whose lastModified is not newer. For example, with list times [300, 200], a
         * new file at 250 goes to index 1, giving [300, 250, 200]. A file older than everything is
         * appended. While a selection exists, each insertion moves selectedPosition up by one.
         */
        public synchronized void syncWithDisk() {
            File[] currentFiles = listPngFiles(cacheDir);

            if (currentFiles.length != files.size()) {
                for (File f : currentFiles) {
                    if (!files.contains(f)) {
                        int i = 0;
                        boolean added = false;
                        for (; i < files.size(); i++) {
                            if (f.lastModified() >= files.get(i).lastModified()) {
                                if (selectedPosition != -1) {
                                    selectedPosition++;
                                }

                                files.add(i, f);
                                added = true;

                                break;
                            }
                        }

                        if (!added) {
                            if (selectedPosition != -1) {
                                selectedPosition++;
                            }

                            files.add(f);
                        }
                    }
                }

                notifyDataSetChanged();

            } else {
                if (selectedPosition != -1) {
                    notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Save a new snapshot from current screen. And, open the edit screen on this snapshot.
     */
    public void addSnapAndEdit() {
        if (isDemoDevice()) {
            return; // Don't support this feature in demo mode.
        }
        // Takes the drawable currently shown in airView, cast to the library type as it stands. A
        // null drawable means nothing is on screen yet, so nothing is saved.
        it.sephiroth.android.library.imagezoom.b.a imageDrawable = (it.sephiroth.android.library.imagezoom.b.a) airView.getDrawable();
        if (imageDrawable != null) {
            Bitmap bitmap = imageDrawable.a();

            // The saved file's name becomes the image-filename key that links the new slide entry
            // to its thumbnail.
            File imgFile = NoteStorage.saveSnapshot(getActivity(), bitmap);

            try {
                // Appends a slide with an empty note. If slides is missing, the JSONException is
                // only printed, so the PNG exists without a slide entry.
                JSONArray slideArray = noteJson.getJSONArray("slides");
                JSONObject noteObj = new JSONObject();
                noteObj.put("image-filename", imgFile.getName());
                noteObj.put("note", "");
                slideArray.put(noteObj);

                noteJson.put("slides", slideArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Order matters: the sync brings the new file into the list, selectFirst points
            // selectedImage at it, and only then can openSnapEditor use selectedImage.
            snapAdapter.syncWithDisk();
            snapAdapter.selectFirst();
            openSnapEditor();
        }
    }

    /**
     * Save a new snapshot from current screen cache. Does not show editor.
     */
    public void addCurrentSnap() {
        // Runs from the pinch handler's background task and does not touch the adapter. That
        // task's onPostExecute syncs and selects on the main thread.
        if (isDemoDevice()) {
             return; // Don't support this feature in demo mode.
         }
        it.sephiroth.android.library.imagezoom.b.a imageDrawable = (it.sephiroth.android.library.imagezoom.b.a) airView.getDrawable();
         if (imageDrawable != null) {
             Bitmap bitmap = imageDrawable.a();
             File imgFile = NoteStorage.saveSnapshot(getActivity(), bitmap);

            try {
                 JSONArray slideArray = noteJson.getJSONArray("slides");
                JSONObject noteObj = new JSONObject();
                 noteObj.put("image-filename", imgFile.getName());
                 noteObj.put("note", "");
                 slideArray.put(noteObj);

                noteJson.put("slides", slideArray);

             } catch (JSONException e) {
                e.printStackTrace();
             }
         }
     }

    /**
     * Save a new snapshot from current screen cache. And, clear the selection.
     */
    public void addSnapAndClear() {
        // Snap-button path: it saves the frame, then deselectAndRefresh keeps the live preview
        // running and lists the new thumbnail.
        if (isDemoDevice()) {
            return; // Don't support this feature in demo mode.
        }
        it.sephiroth.android.library.imagezoom.b.a imageDrawable = (it.sephiroth.android.library.imagezoom.b.a) airView.getDrawable();
        if (imageDrawable != null) {
            Bitmap bitmap = imageDrawable.a();
            File imgFile = NoteStorage.saveSnapshot(getActivity(), bitmap);

            try {
                JSONArray slideArray = noteJson.getJSONArray("slides");
                JSONObject noteObj = new JSONObject();
                noteObj.put("image-filename", imgFile.getName());
                noteObj.put("note", "");
                slideArray.put(noteObj);

                noteJson.put("slides", slideArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            snapAdapter.deselectAndRefresh();

        }
    }

    /**
     * Landscape hides the support action bar and portrait shows it. Any other orientation value
     * leaves it as it is.
     */
    private void updateActionBar(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }

    /**
     * While the fragment is hidden (for example behind the snapshot editor), the runnable re-posts
     * itself every 200 ms until it becomes visible. A selected snapshot is then loaded unscaled in
     * ARGB_8888 and cached in memory, while no selection restores lastPreview.
     */
    private void showSelectedImage() {
        Runnable showImageRunnable = new Runnable() {

            @Override
            public void run() {
                if (!isVisible()) {
                    handler.postDelayed(this, 200);
                    return;
                }

                if (selectedImage != null) {
                    String imageUri = Uri.decode(Uri.fromFile(selectedImage).toString());
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.cacheInMemory(true);
                    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                    builder.imageScaleType(ImageScaleType.NONE);
                    DisplayImageOptions options = builder.build();
                    ImageLoaderHolder.getImageLoader(getActivity()).loadImage(imageUri, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Passing false to setImageBitmap keeps the current zoom, as the
                            // refresh path does.
                            airView.setImageBitmap(loadedImage, false);
                        }
                    });

                } else {
                    if (lastPreview != null) {
                        airView.setImageBitmap(lastPreview);
                    }
                }
            }
        };
        handler.post(showImageRunnable);
    }

    /**
     * The fragment handles the rotation itself: it toggles the action bar and re-inflates the
     * layout for the new orientation. The freshly inflated airView is blank, so the current image
     * is shown again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isVisible()) {
            updateActionBar(newConfig);
        }

        setupViews(LayoutInflater.from(getActivity()), (ViewGroup) getView());
        showSelectedImage();
    }

    /**
     * Builds a note from the default title and location strings and the current time, posts the
     * header text update to the main thread, and writes the manifest at once.
     */
    private void createDefaultNote() {
        final String title = getResources().getString(R.string.default_meeting_datetime);
        final Date datetime = new Date();
        final String location = getResources().getString(R.string.default_meeting_location);
        noteJson = new JSONObject();

        try {
            noteJson.put("created", IsoDateUtils.formatIsoDate(datetime));
            noteJson.put("title", title);
            noteJson.put("meeting-location", location);
            noteJson.put("slides", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        handler.post(new Runnable() {
            public void run() {
                titleView.setText(title);
                dateView.setText(IsoDateUtils.formatLocalDateTime(datetime));
                locationView.setText(location);
            }
        });

        saveManifest();
    }

    /**
     * The manifest lives as manifest.json inside the directory NoteStorage.getNoteDir returns,
     * which is the same directory that gets zipped for export.
     */
    private File getManifestFile() {
        File noteDir = NoteStorage.getNoteDir(getActivity());
        File manifestFile = new File(noteDir, "manifest.json");
        return manifestFile;
    }

    /**
     * Ignored in delete mode. Confirming opens the meeting dialog, and saving that dialog clears
     * the snapshots and replaces noteJson.
     */
    private void confirmNewNote() {
        if (isDeleteMode()) {
            return;
        }

        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle("Discard previous note?")
                .setMessage("After creating new note, your previous note will be cleared")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showMeetingDialog();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * In the background it saves the manifest, zips the note directory into EZNote.zip in the
     * cache, uploads it, and reads the response body into a string. An empty string means there
     * was no directory, no response or a read error, and the main thread reports that as a failed
     * export.
     */
    private void exportToEzKeep() {
        AsyncTask<Void, Void, String> exportTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                saveManifest();
                Log.d(TAG, "save manifest");
                File noteDir = NoteStorage.getNoteDir(appContext);
                if (noteDir.exists()) {
                    File file = new File(appContext.getCacheDir(), "EZNote.zip");
                    ZipUtils.zip(noteDir.getPath(), file.getAbsolutePath());
                    Log.d(TAG, "zip done");
                    // The upload URL is the server base plus the package upload path with
                    // type=ugc.
                    String url = UrlParamHelper.getServerBase(appContext) + "/api/upload/package?&type=ugc";
                    HttpResponse response;

                    try {
                        response = uploadZip(file, url);
                        if (response != null) {
                            HttpEntity r_entity = response.getEntity();
                            InputStream inputStream = r_entity.getContent();
                            try {
                                // The body is read line by line as ISO-8859-1, and each line gets
                                // a newline appended.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                                StringBuilder sb = new StringBuilder();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                inputStream.close();
                                result = sb.toString();
                            } catch (Exception e) {
                                Log.e(TAG, "Error converting result " + e.toString());
                            }

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A non-empty body is parsed as JSON, and its boolean status decides which toast
                // appears. A body that is not JSON is only printed, with no toast.
                if (!result.isEmpty()) {
                    try {
                        JSONObject responseJson = new JSONObject(result);
                        boolean status = responseJson.optBoolean("status", false);
                        if (status) {
                            Log.d(TAG, "EZNote exported to EZKeep");
                            Toast.makeText(appContext, "EZNote exported to EZKeep", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(appContext, "EZNote exported failed", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(appContext, "EZNote exported failed", Toast.LENGTH_SHORT).show();
                }
            }
        };

        exportTask.execute();
    }

    private boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * Demo mode is detected purely by the device's runtime type. Snapshots are skipped in that
     * mode, and a placeholder drawable replaces the preview.
     */
    private boolean isDemoDevice() {
        return device instanceof DemoDeviceInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The decision uses only the result code: when it equals 30001, that code is passed on to
        // the host activity and the upload export starts. The request code is not checked.
        if (resultCode == 30001) {
            getActivity().setResult(30001);
            exportToEzKeep();
        }
    }

    /**
     * Requires a non-null selectedImage. It hides this fragment and adds the editor into
     * R.id.ezcast_main on the back stack, so pressing back brings this fragment back. The editor
     * starts with the slide's current note text.
     */
    private void openSnapEditor() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SnapPhotoFragment snapFragment = SnapPhotoFragment.newInstance(selectedImage, getSlideNote(selectedImage.getName()));
        snapFragment.setEditListener(new SnapPhotoFragment.EditListener() {
            @Override
            public void onEditSaved(Bundle info) {
                // The action bar state is restored for the current orientation once editing ends.
                updateActionBar(getResources().getConfiguration());
                String note = info.getString("edit note");
                // An empty note leaves the slide as it was. Otherwise the note is written into the
                // slide whose image-filename matches the selected file.
                if (!note.isEmpty()) {
                    try {
                        JSONArray slideArray = noteJson.getJSONArray("slides");
                        JSONObject noteObj = new JSONObject();
                        for (int i = 0; i < slideArray.length(); i++) {
                            JSONObject slideObj = (JSONObject) slideArray.get(i);
                            if (slideObj.getString("image-filename").equals(selectedImage.getName())) {
                                noteObj = slideObj;
                                break;
                            }
                        }

                        noteObj.put("note", note);
                        noteJson.put("slides", slideArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The sync picks up any change to the file count, and showSelectedImage reloads
                // the selected file once this fragment is visible again.
                snapAdapter.syncWithDisk();
                showSelectedImage();
            }

            @Override
            public void onCancel() {
             }
            
        });
        
        fragmentTransaction.hide(this).add(R.id.ezcast_main, snapFragment, SnapPhotoFragment.class.getSimpleName()).addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Returns the note of the first slide matching fileName. The result is "" when there is no
     * match, no noteJson, or a JSON error.
     */
    private String getSlideNote(String fileName) {
        String result = "";

        if (noteJson != null) {
            try {
                JSONArray slideArray = noteJson.getJSONArray("slides");
                JSONObject noteObj = new JSONObject();
                for (int i = 0; i < slideArray.length(); i++) {
                    JSONObject slideObj = (JSONObject) slideArray.get(i);
                    if (slideObj.getString("image-filename").equals(fileName)) {
                        noteObj = slideObj;
                        break;
                    }
                }

                return noteObj.optString("note", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * The dialog is created once and reused, along with its callback. On save the callback first
     * clears the snapshots, the zoom and NoteStorage, then replaces noteJson with the entered
     * title, date and location and an empty slides array. It then posts the header update and
     * writes the manifest.
     */
    private void showMeetingDialog() {
        if (meetingDialog == null) {
            meetingDialog = MeetingInfoDialog.newInstance();

            Bundle bundle = new Bundle();
            meetingDialog.setCallback(new MeetingInfoDialog.Callback() {
                @Override
            public void onSaved(Bundle info) {
                onMeetingInfoSaved();
                final String title = info.getString("meeting title");
                final Date datetime = (Date) info.getSerializable("meeting datetime");
                final String location = info.getString("meeting location");
                noteJson = new JSONObject();

                try {
                    noteJson.put("created", IsoDateUtils.formatIsoDate(datetime));
                    noteJson.put("title", title);
                    noteJson.put("meeting-location", location);
                    noteJson.put("slides", new JSONArray());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    public void run() {
                        titleView.setText(title);
                        dateView.setText(IsoDateUtils.formatLocalDateTime(datetime));
                        locationView.setText(location);
                    }
                });

                saveManifest();
            }

            @Override
            public void onCancel() {
            }

            }, bundle);
        }

        // The visibility check stops a second show call while the dialog is already on screen.
        if (!meetingDialog.isVisible()) {
            meetingDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "EZNoteDialog");
        }
    }

    /**
     * Clears the root and inflates the layout into it, so every view field and listener is
     * rebound. saveManifest runs before loadManifest, so the in-memory note is written and then
     * re-read to refill the new header views. noteJson must already be set.
     */
    private void setupViews(LayoutInflater inflater, ViewGroup container) {
        container.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.eznote_layout, container);
        bindViews(view);

        // In demo mode with no snapshot selected, the placeholder background is shown instead of
        // an empty view.
        if (isDemoDevice() && selectedImage == null) {
            airView.setImageResource(R.drawable.eznote_backgroud);
        }

        updateButtons(deleteMode);
        saveManifest();
        loadManifest();
    }

    /**
     * When manifest.json exists, its content replaces noteJson, and the header update is posted to
     * the main thread. A missing manifest leads to a default note and the meeting dialog. Parse
     * errors are only printed, leaving noteJson as it was.
     */
    private void loadManifest() {
        File manifestFile = getManifestFile();
        if (manifestFile.exists()) {
            try {
                noteJson = new JSONObject(FileUtils.readString(manifestFile));
                handler.post(new Runnable() {
                    public void run() {
                        String title = noteJson.optString("title", "");
                        String location = noteJson.optString("meeting-location", "");
                        Date datetime = IsoDateUtils.parseIsoDate(noteJson.optString("created", ""));
                        titleView.setText(title);
                        dateView.setText(IsoDateUtils.formatLocalDateTime(datetime));
                        locationView.setText(location);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            createDefaultNote(); // No manifest yet: create a default note.
            showMeetingDialog();
        }
    }

    /**
     * Puts airView back to scale 1, for example after deselecting a zoomed snapshot.
     */
    private synchronized void resetZoom() {
        airView.zoomTo(1f, 50);
    }

    /**
     * The adapter may not exist yet when this runs, hence the null check. Zoom and note storage
     * are reset either way.
     */
    private void onMeetingInfoSaved() {
        if (snapAdapter != null) {
            snapAdapter.clear();
        }

        resetZoom();
        NoteStorage.reset(getActivity());
    }

    /**
     * Creates the manifest if it is missing, then overwrites it with the whole serialised
     * noteJson. Failures are only printed, so the file can stay empty or out of date.
     */
    private void saveManifest() {
        File manifestFile = getManifestFile();

        if (!manifestFile.exists()) {
            try {
                manifestFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(manifestFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(noteJson.toString());
            osw.close();

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Anchors the dialog to the bottom of the window and clears the dim flag so the content behind
     * stays undimmed. It runs before show().
     */
    private void styleDialogBottom(AlertDialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
     }

    /**
     * snapAdapter must exist before this runs, because the adapter is attached to the new list at
     * the end.
     */
    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.meeting_info_title);
        dateView = (TextView) view.findViewById(R.id.meeting_info_datetime);
        locationView = (TextView) view.findViewById(R.id.meeting_info_location);

        airView = (ImageViewTouch) view.findViewById(R.id.airview);
        
        // At the start of a pinch in live mode (not demo, not delete mode, nothing selected), the
        // current frame is saved in the background. Then, on the main thread, it is synced and
        // selected, which stops the refresh so the user zooms into a frozen snapshot.
        scaleDetector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        if (!isDemoDevice()) {
                            AsyncTask<Void, Void, Void> addCurrentSnapTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {

                                    if (!isDeleteMode() && selectedImage == null) {
                                        addCurrentSnap();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    if (!isDeleteMode() && selectedImage == null) {
                                        snapAdapter.syncWithDisk();
                                    }
                                    if (!isDeleteMode() && selectedImage == null && snapAdapter.getItemCount() > 0) {
                                        snapAdapter.selectFirst();
                                    }
                                    super.onPostExecute(result);
                                }
                            };
                            
                            addCurrentSnapTask.execute();
                        }

                        // Returns the base listener's result, which lets the detector go on
                        // tracking the gesture.
                        return super.onScaleBegin(detector);
                    }

        });
        
        // Feeds touches to the scale detector but returns false, so airView's own pan and zoom
        // handling still gets every event.
        airView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                return false;
            }
        });

        snapButton = (ImageView) view.findViewById(R.id.snap_button);
        snapList = (RecyclerView) view.findViewById(R.id.snap_items);
        
        newNoteButton = (ImageView) view.findViewById(R.id.new_note_button);
        if (newNoteButton != null) {
            newNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmNewNote();
                }

            });
        }
        
        // Portrait lays the thumbnails out horizontally, and any other orientation lays them out
        // vertically.
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        snapList.setLayoutManager(new LinearLayoutManager(getActivity(), mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));

        snapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addSnapAndClear();
            }

        });

        sketchButton = (ImageView) view.findViewById(R.id.sketch_button);
        sketchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing selected, the current frame is snapped and then opened for editing.
                // Otherwise the selected snapshot is edited directly.
                if (selectedImage == null) {
                    addSnapAndEdit();
                } else if (selectedImage != null) {
                    openSnapEditor();
                }
            }

        });

        exportButton = (ImageView) view.findViewById(R.id.export_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            
            // The list positions 0 to 3 map to the four strings below. Cancel (position 3) matches
            // no case and only dismisses the dialog.
            private void showExportMenu() {
                ListView listView = new ListView(getActivity());
                ArrayList<String> options = new ArrayList<String>() {
                    {
                        add("Export to Local Folder");
                        add("Export to EZKeep");
                        add("Export to Other");
                        add("Cancel");
                    }

                    };

                ListAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.export_list_item, options);
                listView.setAdapter(adapter);

                final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                        .setView(listView)
                        .create();

                dialog.setCanceledOnTouchOutside(false);
                styleDialogBottom(dialog);
                dialog.show();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0: {
                                // save zip to disk
                                File noteDir = NoteStorage.getNoteDir(getActivity());
                                // The manifest is saved before zipping so the archive carries the
                                // latest note text. If the note directory is missing, nothing
                                // happens and no toast is shown.
                                if (noteDir.exists()) {
                                    saveManifest();
                                    File file = new File(Environment.getExternalStorageDirectory(), "EZNote.zip");
                                    ZipUtils.zip(noteDir.getPath(), file.getAbsolutePath());
                                    Toast.makeText(getActivity(), "EZNote exported to sdcard:" + file.getName(), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }

                            case 1: {// export to EZKeep
                                // Login is asked for only when no token is stored and SystemInfo
                                // says login is required. Otherwise the upload starts at once.
                                if (AccountHelper.getToken(getActivity()).isEmpty() && SystemInfo.isLoginRequired()) {
                                    new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                                            .setMessage("Sign in to EZCast Account to proceed your request")
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    startAccountLogin();
                                                }
                                            }).create().show();

                                    break;

                                } else {
                                    exportToEzKeep();
                                }

                                break;
                            }

                            // Writes the same zip to external storage and offers it to other apps
                            // through the FileProvider authority packageName + ".fileProvider",
                            // with read and write grants.
                            case 2: {
                                File noteDir = NoteStorage.getNoteDir(getActivity());
                                if (noteDir.exists()) {
                                    saveManifest();
                                    File file = new File(Environment.getExternalStorageDirectory(), "EZNote.zip");
                                    ZipUtils.zip(noteDir.getPath(), file.getAbsolutePath());

                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("application/zip");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileProvider", file));
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    startActivity(Intent.createChooser(shareIntent, "Export EZNote to..."));
                                }
                                break;
                            }
                        }

                        dialog.dismiss();
                    }

                });                
             }

            @Override
            public void onClick(View v) {
               showExportMenu();
            }

        });

        deleteButton = (ImageView) view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleDeleteMode();
            }
            
        });
        
        backButton = (ImageView) view.findViewById(R.id.back_button); 
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from a selected snapshot to the live preview.
                snapAdapter.clearSelection();
            }
            
        });
        
        // setupViews replaces the RecyclerView, so the one adapter instance is attached to each
        // new list and rebound.
        snapList.setAdapter(snapAdapter);
        snapAdapter.notifyDataSetChanged();
    }

    /**
     * The 20001 request code is never checked in onActivityResult, which looks only at the result
     * code.
     */
    private void startAccountLogin() {
        Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
        startActivityForResult(intent, 20001);
    }

    /**
     * Removing before posting means repeated calls leave only one queued copy of the runnable.
     */
    private void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    private void cancelRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Leaving delete mode also clears the selection. A full rebind then shows or hides the delete
     * icons on every row.
     */
    private void toggleDeleteMode() {
        deleteMode = !deleteMode;
        updateButtons(deleteMode);
        if (!deleteMode) {
            snapAdapter.clearSelection();
        }
        snapAdapter.notifyDataSetChanged();
    }

    /**
     * The parameter shadows the field, so callers pass the mode to apply, and setupViews uses it
     * to restore button state after re-inflation.
     */
    private void updateButtons(boolean deleteMode) {
        // Entering delete mode disables the other buttons. Leaving it enables them again.
        if (deleteMode) {
            deleteButton.setImageResource(R.drawable.ic_trashcan_checked);
            snapButton.setEnabled(false);
            sketchButton.setEnabled(false);
            exportButton.setEnabled(false);
            backButton.setEnabled(false);
        } else {
            deleteButton.setImageResource(R.drawable.ic_trashcan);
            snapButton.setEnabled(true);
            sketchButton.setEnabled(true);
            exportButton.setEnabled(true);
            backButton.setEnabled(true);
        }
    }

    /**
     * Builds a multipart POST with the zip and the account token, and reports progress through a
     * local main-looper handler that drives a progress dialog. Any failure is logged and the
     * method returns null, since the IOException rethrown from execute is caught by the outer
     * Throwable catch.
     */
    private HttpResponse uploadZip(final File zipFile, String url) throws IOException {
        HttpResponse response = null;
        try {
            final Handler handler = new Handler(Looper.getMainLooper()) {
                ProgressDialog progressDialog;
                long sourceContentLength = 0;

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                        // what=1 carries the total content length and opens a 0 to 100 progress
                        // dialog. It must arrive before any what=2 message, which divides by that
                        // length.
                        case 1: {
                            sourceContentLength = (Long) msg.obj;

                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setMax(100);
                            progressDialog.show();
                            break;
                        }

                        case 2: {
                            long current = (Long) msg.obj;
                            // The multiplication is done in long before dividing. For example,
                            // 500000 of 2000000 bytes gives 25.
                            int progress = (int) (current * 100 / sourceContentLength);

                            progressDialog.setProgress(progress);
                            // At 100% the dialog closes and the temporary zip is deleted.
                            if (progressDialog.getProgress() == progressDialog.getMax()) {
                                progressDialog.dismiss();
                                if (zipFile.exists()) {
                                    zipFile.delete();
                                }
                            }

                            break;
                        }

                        // Sent when execute fails, so the dialog does not stay on screen.
                        case 3: {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            break;
                        }
                    }

                }

            };

            URI uri = new URI(url);
            ProgressListener listener = new ProgressListener() {
                @Override
                public void onProgress(long progress) {
                    Message msg = handler.obtainMessage(2, progress);
                    handler.sendMessage(msg);
                }

                @Override
                public void onStart(long total) {
                    Message msg = handler.obtainMessage(1, total);
                    handler.sendMessage(msg);
                }

            };


            MultipartEntity entity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                                                    listener);

            entity.addPart("file", new FileBody(zipFile, "application/zip"));
            entity.addPart("token", new StringBody(AccountHelper.getToken(getActivity())));

            BasicHttpParams httpParams = new BasicHttpParams();
            // Only the connection timeout is set, to 1000 ms. No read timeout is given here.
            HttpConnectionParams.setConnectionTimeout(httpParams, 1000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpPost postRequest = new HttpPost(uri);
            postRequest.setEntity(entity);

            // Send message for progress dialog initialization.
            listener.onStart(entity.getContentLength());

            // listener.onStart was called just above with the entity length, so the
            // dialog-creating message is queued on the handler before any progress message.
            try {
                response = httpClient.execute(postRequest);
            } catch (IOException e) {
                handler.sendEmptyMessage(3);
                throw e;
            }
            DebugLog.log("uploadFileToServer", "uploading " + zipFile.getName() + " to " + url + " done");

        } catch (final Throwable t) {
            DebugLog.log("uploadFileToServer", "exception:" + t);
            t.printStackTrace();
        }

        return response;
    }

    /**
     * Order matters: the adapter is built before bindViews attaches it, and the manifest is loaded
     * after the views exist. The header runnables posted by loadManifest run after this returns,
     * so they replace the ISO date set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.eznote_layout, container, false);

        setHasOptionsMenu(true);

        snapAdapter = new SnapAdapter();
        bindViews(root);
        loadManifest();
        dateView.setText(IsoDateUtils.formatIsoDate(new Date()));

        device = MediaPlayerManager.getInstance().getCurrentDevice();
        // The preview frame is fetched from get_jpg.cgi under the current device's base URL.
        previewUrl = UrlParamHelper.getDeviceBase(device) + "cgi-bin/get_jpg.cgi";
        deviceName = device.getName();
        // Demo devices get the placeholder and the loop does not repeat. Otherwise a downloader
        // fetches one frame. If the fragment is still added, the frame is stored, shown unless a
        // snapshot is selected, and the next run is scheduled 3000 ms later.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDemoDevice()) {
                    airView.setImageResource(R.drawable.eznote_backgroud);
                } else {
                    PreviewDownloader downloader = new PreviewDownloader(previewUrl, deviceName);
                    downloader.setCallback(new PreviewDownloader.Callback() {
                        @Override
                        public void onDownloaded(Bitmap b) {
                            if (isAdded()) {
                                Log.d(TAG, "download Time " + format.format(new Date(System.currentTimeMillis())));
                                lastPreview = b;
                                if (selectedImage == null) {
                                    airView.setImageBitmap(b, false); // Set to false to prevent reset zoom scale.
                                }
                                handler.postDelayed(refreshRunnable, 3000);
                            }
                        }

                        @Override
                        public void onFailed() {
                        }

                    });

                    downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        };

        Log.d(TAG, "Start Time " + format.format(new Date(System.currentTimeMillis())));
        // refreshRunnable must be assigned before the first scheduleRefresh. clearSelection reaches
        // it, so that path may only run after this point.
        scheduleRefresh();

        return root;
    }

    /**
     * Stops the preview loop and persists the note when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(refreshRunnable);
        saveManifest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_new_note:
                confirmNewNote();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // action_arrow is removed, and the note menu is inflated only when its item is missing, so
        // repeated prepares do not add duplicates.
        menu.removeItem(R.id.action_arrow);
        if (menu.findItem(R.id.action_new_note) == null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_eznote, menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The export task depends on this context, so an export only works after the view has been
        // created.
        appContext = getActivity().getApplicationContext();
    }
}
