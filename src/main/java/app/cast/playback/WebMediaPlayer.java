/*
 * Plays one web item, set through setMediaItem, on the shared player, always at index 0 and with
 * no list. getPlaylistItems returns null, and next and previous do nothing. playIndex ignores its
 * argument and replays the stored item through playCurrentItem. The constructor registers this
 * object for player callbacks. Failures stop the reporting player when one is given, a REMOTE stop
 * ends streaming through MediaPlayerManager, and each event is then forwarded to playerListener.
 */
package app.cast.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.WebSingleMediaItem;
import com.google.gson.Gson;

import app.control.MediaPlayerManager;
import media.MediaPlaylist;
import provider.PlaylistProvider;
import source.MediaPlaylistListener;
import source.MediaSource;

import java.util.ArrayList;

public class WebMediaPlayer implements MediaSource, MediaPlayerApi.MediaPlayerStateListener, MediaPlaylistListener {

    private MediaPlayerApi.MediaPlayerStateListener playerListener;
    private MediaPlaylistListener playbackListener;
    /**
     * -1 until mediaPlayerDurationIsReady reports, and -1 again after any failure.
     */
    private long duration = -1;
    private Context context;
    private MediaPlaylist playlist;
    /**
     * Set only by setMediaItem, whose cast throws ClassCastException for any MediaItem that is not
     * a WebSingleMediaItem.
     */
    private WebSingleMediaItem webItem;

    public WebMediaPlayer(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        new Handler(Looper.getMainLooper());
        this.context = context;
        MediaPlayerManager.getInstance().getPlayer().addStateListener(this);
    }

    @Override
    public void notifyPlaylistChanged() {
        if (playbackListener != null)
            playbackListener.notifyPlaylistChanged();
    }

    @Override
    public void onPlaylistLoaded(MediaPlaylist item) {
    }

    @Override
    public ArrayList<MediaItem> getPlaylistItems() {
        // Null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public boolean showsVideo() {
        return true;
    }

    /**
     * setMediaItem must have run first, or webItem is null and the failure is reported to the listener.
     * Anything playing or paused is stopped before the item is announced at index 0.
     */
    public void playCurrentItem() {
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        try {
            // Announced before play, so listeners see the item even if the start then fails.
            notifyItemChanged(webItem, 0);
            // A false return is reported the same way as a thrown exception: as code -1 with no
            // player, which reaches the default branch below.
            if (!MediaPlayerManager.getInstance().getPlayer().play(context, webItem.getUrl(), null, -1, webItem.getTitle())) {
                mediaPlayerDidFailed(null, -1, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayerDidFailed(null, -1, "");
        }
    }

    public void setMediaItem(MediaItem item) {
        this.webItem = (WebSingleMediaItem) item;
    }

    @Override
    public void decreaseVolume() {
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            MediaPlayerManager.getInstance().getPlayer().decreaseVolume();
    }

    @Override
    public void setPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener) {
        this.playerListener = mediaPlayerStateListener;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getCurrentIndex() {
        // Always 0, matching the index that playCurrentItem announces.
        return 0;
    }

    @Override
    public void setItemProvider(PlaylistProvider itemProvider) {
    }

    @Override
    public void increaseVolume() {
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            MediaPlayerManager.getInstance().getPlayer().increaseVolume();
    }

    @Override
    public void playIndex(final int i) {
        // There is only one item, so any index replays it.
        playCurrentItem();
    }

    @Override
    public void setPlaybackListener(MediaPlaylistListener mediaPlaylistListener) {
        this.playbackListener = mediaPlaylistListener;
    }

    @Override
    public MediaPlayerApi.State getState() {
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            return MediaPlayerManager.getInstance().getPlayer().getState();

        return MediaPlayerApi.State.UNKNOWN;
    }

    @Override
    public void loadPlaylist(String jsonData) {
        // The playlist is parsed and handed to the player, but onPlaylistLoaded is empty, so this
        // class never reads it back.
        playlist = new Gson().fromJson(jsonData, MediaPlaylist.class);
        playlist.setMediaPlayListListener(this);
        MediaPlayerManager.getInstance().getPlayer().loadPlaylist(context, playlist);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int i, String s) {
        duration = -1;
        // Codes 2 through 7 stop the reporting player and so expect a non-null one. Nothing
        // advances, because there is only one item.
        switch (i) {
            case 2:
                mediaPlayerApi.stop();
                break;
            case 3:
                mediaPlayerApi.stop();
                break;
            case 4:
                mediaPlayerApi.stop();
                break;
            case 5:
                mediaPlayerApi.stop();
                break;
            case 6:
                mediaPlayerApi.stop();
                break;
            case 7:
                mediaPlayerApi.stop();
                break;
            default:
                // a local start failure reports without a player instance
                if (mediaPlayerApi != null)
                    mediaPlayerApi.stop();
                break;
        }

        if (playerListener != null) {
            playerListener.mediaPlayerDidFailed(mediaPlayerApi, i, s);
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayerApi) {
        if (playerListener != null) {
            playerListener.mediaPlayerDidStart(mediaPlayerApi);
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayerApi, MediaPlayerApi.Cause cause) {
        // A REMOTE stop ends the streaming session rather than moving to another item.
        switch (cause) {
            case REMOTE:
                MediaPlayerManager.getInstance().stopStreaming(context);
                break;
        }

        if (playerListener != null) {
            playerListener.mediaPlayerDidStop(mediaPlayerApi, cause);
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, long l) {
        duration = l;
        if (playerListener != null) {
            playerListener.mediaPlayerDurationIsReady(mediaPlayerApi, l);
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerApi, long l) {
        if (playerListener != null) {
            playerListener.mediaPlayerTimeDidChange(mediaPlayerApi, l);
        }
    }

    @Override
    public void next() {
    }

    @Override
    public void notifyPlaybackStopped() {
        if (playbackListener != null)
            playbackListener.notifyPlaybackStopped();
    }

    @Override
    public boolean pause() {
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            return MediaPlayerManager.getInstance().getPlayer().pause();

        return false;
    }

    @Override
    public void previous() {

    }

    @Override
    public void release() {
        // Does not stop the player; it only unregisters and drops the listeners.
        MediaPlayerManager.getInstance().getPlayer().removeStateListener(this);
        playbackListener = null;
        playerListener = null;
    }

    @Override
    public boolean resume() {
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            return MediaPlayerManager.getInstance().getPlayer().resume();
        return false;
    }

    @Override
    public void seek(int i) {
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            MediaPlayerManager.getInstance().getPlayer().seek(i);
    }

    @Override
    public void stop() {
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            MediaPlayerManager.getInstance().getPlayer().stop();
    }

    @Override
    public void notifyItemChanged(MediaItem item, int i) {
        if (playbackListener != null)
            playbackListener.notifyItemChanged(item, i);
    }
}
