/*
 * Plays a list of local files on a shared remote player taken from the MediaPlayerManager
 * singleton, in one of two modes chosen by isPlaylistSupported. In playlist mode, loadPlaylist
 * hands the player a Gson-parsed MediaPlaylist, and playIndex, next and previous defer to the
 * player's own navigation. Otherwise this class keeps the index itself, plays one item URL at a
 * time through playPath, and moves to the next item when the player reports a remote stop. The
 * constructor registers this object as a state listener on the player; callbacks go on to
 * stateListener and item changes to listener, until release detaches them.
 */
package app.cast.playback;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.google.gson.Gson;

import app.control.MediaPlayerManager;

import media.format.MediaTypes;

import app.util2.AppRestarter;

import media.MediaPlaylist;

import com.teltetix.media.playlist.Caption;
import response.PlaylistItem;

import provider.PlaylistProvider;

import source.MediaPlaylistListener;
import source.MediaSource;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistPlayer implements MediaSource, MediaPlayerApi.MediaPlayerStateListener, MediaPlaylistListener {
    /**
     * Items built by setPlaylist; null until it is called, and replaced by a new list on each
     * call.
     */
    private ArrayList<MediaItem> playlist;
    /**
     * Starts at -1, and setPlaylist sets it to 0; next and previous keep it in range, but
     * playIndex takes any value unchecked.
     */
    private int index = -1;
    private Context context;
    /**
     * URL chosen by playCurrent; the posted runnable and the upload completion both read it later,
     * so it must not change before they run.
     */
    private String currentUrl;
    /**
     * Null until setLocalPath; loadPlaylist calls isEmpty on it without a null check, so
     * setLocalPath must be called first.
     */
    private String localPath;
    private MediaPlaylistListener listener;
    private MediaPlayerApi.MediaPlayerStateListener stateListener;
    /**
     * -1 means unknown; mediaPlayerDurationIsReady sets it and mediaPlayerDidFailed resets it.
     */
    private long duration = -1L;

    /**
     * Set only by loadPlaylist; playIndex in playlist mode dereferences it.
     */
    private MediaPlaylist mMediaPlaylist;

    public PlaylistPlayer(Context context, DeviceInfo deviceInfo, ConnectionManager manager) {
        Handler handler = new Handler(Looper.getMainLooper());  //main thread.
        this.context = context;
        // This registration stays on the shared player until release removes it.
        MediaPlayerManager.getInstance().getPlayer().addStateListener(this);
    }

    @Override
    public void setItemProvider(PlaylistProvider playlistProvider) {

    }

    @Override
    public boolean showsVideo() {
        return true;
    }

    @Override
    public void notifyPlaylistChanged() {

    }

    /**
     * With three items, index 1 gives 2 < 3, so true; index 2 gives 3 < 3, so false.
     */
    private boolean hasNextItem() {
        return playlist != null && index + 1 < playlist.size();
    }

    private void playPath(final String path) {
        Exception final_e = null;
        try {
            Uri uri = Uri.parse(path);
            if (uri.getScheme() == null) {
                uri = uri.buildUpon().scheme("file").build();
            }
        } catch (Exception e) {
            final_e = e;
            try {
                e.printStackTrace();
                Uri uri = Uri.fromFile(new File(path));
            } catch (Exception e2) {
                final_e = e2;
                final_e.printStackTrace();
                return;
            }
        }
        try {
            // A session that is playing or paused is stopped before the new request is sent.
            if (!(this.getState() == MediaPlayerApi.State.STOPPED || this.getState() == MediaPlayerApi.State.UNKNOWN)) {
                this.stop();
            }
            File file = null;
            // The local file is chosen only when the path has a media extension, localPath is
            // non-empty and the first item (index 0) is playing. Any other item plays its URL
            // directly.
            if (MediaTypes.isMediaFile(AppRestarter.getFileExtension(path).toLowerCase())) {
                if (isLocalFileReady()) {
                    if (!localPath.isEmpty() && index == 0) {
                        file = new File(localPath);
                    }
                }
            }

            Handler handler = new Handler(Looper.getMainLooper()); //main thread.

            // With a local file at index 0, the upload runs first and playback follows in
            // uploadFile's completion step.
            if(file!=null&&index<=0) {
                uploadFile(file);
            } else {
                // playUrl is posted to the main looper, so playPath can be called from any thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayerManager.getInstance().getPlayer().playUrl(context, currentUrl, "", 0L, "");
                    }
                });
            }
            return;
        } catch (Exception e) {
            final_e = e;
        }
        // Any exception from stopping or starting playback is only printed, never rethrown.
        final_e.printStackTrace();
    }

    private void uploadFile(final File file) {
        if (file != null) {
            // The upload runs on a pool thread, and onPostExecute then calls playUrl on the main
            // thread. Playback is attempted whether or not the upload succeeded.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String str = file.getName();
                        // The suffix keeps the dot: "movie.mp4" gives ".mp4". A name with no dot
                        // makes lastIndexOf return -1, so substring throws; the catch prints it
                        // and playback still follows.
                        String suffix = str.substring(str.lastIndexOf('.'));
                        MediaPlayerManager.getInstance().getPlayer().uploadStream(new FileInputStream(file), suffix);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    try {
                        MediaPlayerManager.getInstance().getPlayer().playUrl(context, currentUrl, "", 0L, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public ArrayList<MediaItem> getPlaylistItems() {
        return playlist;
    }

    @Override
    public void decreaseVolume() {
        if (MediaPlayerManager.getInstance().getPlayer() != null) {
            MediaPlayerManager.getInstance().getPlayer().decreaseVolume();
        }
    }

    @Override
    public void setPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        this.stateListener = listener;
    }

    public void playCurrent() {
        // Requires setPlaylist to have been called and index to be within the list; the listener
        // is notified before playback starts.
        MediaItem mediaItem = playlist.get(index);
        currentUrl = mediaItem.getUrl();
        notifyItemChanged(mediaItem,index);
        playPath(currentUrl);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getCurrentIndex() {
        return index;
    }

    @Override
    public void increaseVolume() {
        if (MediaPlayerManager.getInstance().getPlayer() != null) {
            MediaPlayerManager.getInstance().getPlayer().increaseVolume();
        }
    }

    /**
     * In playlist mode mMediaPlaylist must already be set by loadPlaylist.
     */
    @Override
    public void playIndex(int index) {
        this.index = index;
        // In playlist mode the start index is stored on the loaded playlist and the player is
        // asked to jump to it. Otherwise the item at this index is played locally through
        // playCurrent.
        if (MediaPlayerManager.getInstance().isPlaylistSupported()) {
            mMediaPlaylist.setStart_index(this.index);
            notifyItemChanged(playlist.get(index),this.index);
            MediaPlayerManager.getInstance().getPlayer().playIndex(index);
        } else {
            playCurrent();
        }
    }

    @Override
    public void setPlaybackListener(MediaPlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    public MediaPlayerApi.State getState() {
        if (MediaPlayerManager.getInstance().getPlayer() != null) {
            return MediaPlayerManager.getInstance().getPlayer().getState();
        }
        return MediaPlayerApi.State.UNKNOWN;
    }

    @Override
    public void loadPlaylist(String json) {
        Gson gson2 = new Gson();
        // When index is 0 and localPath is non-empty, the first entry's captions are replaced by a
        // single caption whose url is localPath. If setPlaylist was never called, index is still
        // -1 and this step is skipped.
        mMediaPlaylist = gson2.fromJson(json, MediaPlaylist.class);
        if (!localPath.isEmpty() && index == 0) {
            PlaylistItem media0 = mMediaPlaylist.getPlaylist().get(index);
            List<Caption> caption = new ArrayList<Caption>();
            try {
                JSONObject obj = new JSONObject();
                obj.put("url", localPath);
                // The Caption is made by turning a JSONObject into text and parsing that text with
                // Gson.
                Caption caption1 = new Gson().fromJson(obj.toString(), Caption.class);
                caption.add(caption1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            media0.setCaptions(caption);
        }
        // This object is registered as the playlist's listener before the player receives it.
        mMediaPlaylist.setMediaPlayListListener(this);
        MediaPlayerManager.getInstance().getPlayer().playPlaylist(this.context, mMediaPlaylist);
    }

    @Override
    public void onPlaylistLoaded(MediaPlaylist mediaPlaylist) {
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi player, int errCode, String message) {
        // Error codes 3, 4 and 6 stop the player; every code, including those, is then passed on
        // to stateListener.
        duration = -1;
        switch (errCode) {
            case 3:
                player.stop();
                break;
            case 4:
                player.stop();
                break;
            case 6:
                player.stop();
                break;
        }
        if (stateListener != null) {
            stateListener.mediaPlayerDidFailed(player, errCode, message);
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi player) {
        if (stateListener != null) {
            stateListener.mediaPlayerDidStart(player);
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi player, MediaPlayerApi.Cause cause) {
        // Only a REMOTE stop outside playlist mode advances: with items at indices 0 to 2, a stop
        // at index 1 plays index 2, and a stop at index 2 ends streaming. The stop is passed on to
        // stateListener in every case.
        switch (cause) {
            case REMOTE:
                if (!MediaPlayerManager.getInstance().isPlaylistSupported()) {
                    if (hasNextItem()) {
                        next();
                    } else {
                        MediaPlayerManager.getInstance().stopStreaming(this.context);
                    }
                }
                break;
            default:
                break;
        }
        if (stateListener != null) {
            stateListener.mediaPlayerDidStop(player, cause);
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi player, long duration) {
        this.duration = duration;
        if (stateListener != null) {
            stateListener.mediaPlayerDurationIsReady(player, duration);
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi player, long position) {
        if (stateListener != null) {
            stateListener.mediaPlayerTimeDidChange(player, position);
        }
    }

    @Override
    public void next() {
        if (hasNextItem()) {
            // The index is advanced before delegating, so in local mode playIndex plays the new
            // item, and in playlist mode the count stays in step with the player's playNext.
            index++;
            if (MediaPlayerManager.getInstance().isPlaylistSupported()) {
                MediaPlayerManager.getInstance().getPlayer().playNext();
            } else {
                playIndex(index);
            }
        }
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public void notifyPlaybackStopped() {
        if (listener != null) {
            listener.notifyPlaybackStopped();
        }
    }

    @Override
    public boolean pause() {
        if (MediaPlayerManager.getInstance().getPlayer() != null) {
            return MediaPlayerManager.getInstance().getPlayer().pause();
        }
        return false;
    }

    @Override
    public void previous() {
        // At index 0 or with no playlist this is a no-op.
        if (playlist == null || index - 1 < 0) {
            return;
        }
        index--;
        if (MediaPlayerManager.getInstance().isPlaylistSupported()) {
            MediaPlayerManager.getInstance().getPlayer().playPrevious();
        } else {
            playIndex(index);
        }
    }

    public void setPlaylist(ArrayList<String> playlist) {
        // The old list is cleared, so a list previously returned by getPlaylistItems becomes empty.
        if (this.playlist != null) {
            this.playlist.clear();
        }
        this.playlist = new ArrayList<>();
        for (String item : playlist) {
            File file = new File(item);

            VideoMediaItem videoMediaItem = new VideoMediaItem(
                    item, "", file.getName(), "", Uri.fromFile(file).toString(), "", "");

            this.playlist.add(videoMediaItem);
        }
        // The index resets to 0 even for an empty list, so calling playCurrent then would throw
        // from get.
        index = 0;
    }

    @Override
    public void release() {
        // Both listeners are cleared so that no later player callback reaches them; the shared
        // player itself is left running.
        MediaPlayerManager.getInstance().getPlayer().removeStateListener(this);
        listener = null;
        stateListener = null;
    }

    @Override
    public boolean resume() {
        if (MediaPlayerManager.getInstance().getPlayer() != null) {
            return MediaPlayerManager.getInstance().getPlayer().resume();
        }
        return false;
    }

    @Override
    public void seek(int positionMs) {
        if (MediaPlayerManager.getInstance().getPlayer() != null) {
            MediaPlayerManager.getInstance().getPlayer().seek(positionMs);
        }
    }

    @Override
    public void stop() {
        if (MediaPlayerManager.getInstance().getPlayer() != null) {
            MediaPlayerManager.getInstance().getPlayer().stop();
        }
    }

    @Override
    public void notifyItemChanged(MediaItem mediaItem, int index) {
        if (listener != null) {
            listener.notifyItemChanged(mediaItem,index);
        }
    }

    private boolean isLocalFileReady() {
        return true;
    }
}
