/*
 * Wraps one MediaPlayerApi, built by init from the shared SDK for a device and connected at once,
 * and relays each of its state callbacks to the listener given to init. A single URL goes straight
 * to the api. A playlist goes through a PlaylistController, which calls back playMedia or
 * playItemJson for each entry, while a remote stop moves it on. Most controls return false or do
 * nothing while no api exists; release disconnects and drops the api, cleanup only the playlist.
 */
package app.mirror2;

import android.content.Context;
import android.view.TextureView;

import com.google.gson.Gson;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.androidkit.ezcast.TrackableApi;

import java.io.InputStream;

import controller.PlaylistController;
import controller.PlaylistControllerFactory;
import media.MediaPlaylist;
import response.PlaylistItem;
import source.MediaPlaylistListener;

/**
 * The engine's media player on the receiver: one MediaPlayerApi of the current device, whose
 * state events go to the listener given to init. A playlist (MediaPlaylist) is walked here one entry
 * at a time: when the receiver reports an entry's end (a remote stop), the next entry plays; after
 * the last one the playlist's listener hears that playback stopped.
 */
public class AirSetupService implements MediaPlayerApi.MediaPlayerStateListener, PlaylistController.PlaylistControllerListener {
    /**
     * Null before init, after release, or when the builder returns null.
     */
    private MediaPlayerApi api;
    /**
     * Must be set by init before any player callback arrives; every callback passes through to it.
     */
    private MediaPlayerApi.MediaPlayerStateListener listener;
    /**
     * The context of the latest play or playMedia call, reused by playUrl for later playlist
     * entries.
     */
    private Context context;
    private TextureView textureView;
    private PlaylistController playlist;
    /**
     * Only stored and returned here.
     */
    private int mode;
    /**
     * -1 means no level seen yet, so the first setVolume only records the level.
     */
    private int volume = -1;

    public void init(DeviceInfo deviceInfo, MediaPlayerApi.MediaPlayerStateListener listener, ConnectionManager connectionManager) {
        this.listener = listener;
        // Built with this class as the state listener, so each callback passes through here before
        // reaching the listener.
        api = new MediaPlayerApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
                .setConnectionManager(connectionManager)
                .setMediaPlayerStateListener(this)
                .build();
        // When the builder yields nothing, nothing connects and isReady stays false.
        if (api != null) {
            api.connect();
        }
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    /** Hands a local file (a subtitle) to the receiver for the next play. */
    public void setStream(InputStream stream, String name) {
        if (api == null) {
            return;
        }
        // Any exception is printed and dropped; the caller is not told.
        try {
            api.uploadSubtitle(stream, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean play(Context context, String url, String name, long startPosition, String extra) {
        this.context = context;
        // A single play drops any playlist, so its remote stop no longer advances an old list.
        playlist = null;
        return playUrl(url, name, startPosition, extra);
    }

    private boolean playUrl(String url, String name, long startPosition, String extra) {
        if (api == null) {
            return false;
        }
        try {
            return api.play(context, url, name, startPosition, extra);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Plays the playlist from its start index. */
    public void playMedia(Context context, MediaPlaylist item) {
        this.context = context;
        // The controller calls back into this class for each entry it plays. playlist is set
        // before playIndex, so those callbacks find it.
        playlist = PlaylistControllerFactory.create(context, item, this);
        if (item.getMediaPlayListListener() != null) {
            item.getMediaPlayListListener().onPlaylistLoaded(item);
        }
        playlist.playIndex(item.getStart_index());
    }

    public void playIndex(int index) {
        if (playlist != null) {
            playlist.playIndex(index);
        }
    }

    public void next() {
        if (playlist != null) {
            playlist.next();
        }
    }

    public void previous() {
        if (playlist != null) {
            playlist.previous();
        }
    }

    @Override
    public void playMedia(String url, String page, String title, String thumbnail, String subtitle, String type) {
        // Relies on playlist being set, which playMedia does before the controller plays anything.
        MediaPlaylistListener playlistListener = playlist.getPlaylist().getMediaPlayListListener();
        if (playlistListener != null) {
            playlistListener.notifyItemChanged(new com.teltetix.media.item.VideoMediaItem(url, page, title, playlist.getItemIndex(), thumbnail, subtitle, type), playlist.getPosition());
        }
        // Plays the entry from the start, passing its type as the extra argument.
        playUrl(url, title, 0L, type);
    }

    @Override
    public void playItemJson(String entryJson) {
        // Entries that fail to parse or have no source are ignored.
        PlaylistItem entry = new Gson().fromJson(entryJson, PlaylistItem.class);
        if (entry != null && entry.getSrc() != null) {
            playUrl(entry.getSrc(), entry.getTitle(), 0L, entry.getType());
        }
    }

    @Override
    public void onPlaybackCleared(String id) {
        // With the playlist gone, a remote stop no longer advances anything.
        playlist = null;
    }

    /** An entry with no source is skipped. */
    @Override
    public void onPlaylistError(PlaylistController controller, String errorCode, String reason) {
        // Moves to the next entry while there is one; otherwise the playlist's listener hears that
        // playback stopped.
        if (controller.hasNext()) {
            controller.next();
        } else {
            playlistStopped();
        }
    }

    private void playlistStopped() {
        MediaPlaylistListener playlistListener = playlist.getPlaylist().getMediaPlayListListener();
        if (playlistListener != null) {
            playlistListener.notifyPlaybackStopped();
        }
    }

    public MediaPlayerApi.State getState() {
        return api != null ? api.getState() : MediaPlayerApi.State.UNKNOWN;
    }

    public boolean pause() {
        return api != null && api.pause();
    }

    public boolean resume() {
        return api != null && api.resume();
    }

    public boolean stop() {
        return api != null && api.stop();
    }

    public boolean seek(int position) {
        return api != null && api.seek(position);
    }

    public boolean increaseVolume() {
        return api != null && api.increaseVolume();
    }

    public boolean decreaseVolume() {
        return api != null && api.decreaseVolume();
    }

    /** Moves the receiver's volume one step toward the phone's new level. */
    public void setVolume(int level) {
        // One step per call, not a jump to the level: with volume 5, a level of 7 sends one
        // increase and stores 7; an equal level sends nothing.
        if (volume >= 0 && level > volume) {
            increaseVolume();
        } else if (volume >= 0 && level < volume) {
            decreaseVolume();
        }
        volume = level;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void stopPlayback() {
        stop();
    }

    /** The volume-up path (the player's volume key, the phone's volume rising): one step up on the receiver. */
    public void pauseStream() {
        increaseVolume();
    }

    public void suspend() {
        stop();
    }

    /** Forgets the playlist; the link stays. */
    public void cleanup() {
        playlist = null;
    }

    public void release() {
        playlist = null;
        // Disconnects before dropping the reference, so isReady and isConnected turn false.
        if (api != null) {
            api.disconnect();
            api = null;
        }
    }

    public boolean isReady() {
        return api != null;
    }

    public boolean isConnected() {
        // A TrackableApi reports the actual link; for any other api, existing counts as connected.
        return api instanceof TrackableApi ? ((TrackableApi) api).isConnected() : api != null;
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {
        listener.mediaPlayerDidStart(api);
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
        // The listener hears first. Only a REMOTE stop advances the playlist or ends it; any other
        // cause leaves the playlist where it is.
        listener.mediaPlayerDidStop(api, cause);
        if (playlist != null && cause == MediaPlayerApi.Cause.REMOTE) {
            if (playlist.hasNext()) {
                playlist.next();
            } else {
                playlistStopped();
            }
        }
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message) {
        listener.mediaPlayerDidFailed(api, errorCode, message);
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {
        listener.mediaPlayerDurationIsReady(api, duration);
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {
        listener.mediaPlayerTimeDidChange(api, time);
    }
}
