/*
 * Adapts the shared player from MediaPlayerManager into a MediaSource that casts video items.
 * Items are chosen either by a PlaylistController or, when isPigeonDevice() is true, by the player
 * itself using the playlist it was given. loadPlaylist parses the JSON and hands it to the shared
 * player without creating a controller. If onPlaylistLoaded is then called, setupPlaylist rebuilds
 * the playlist on the main thread and creates the controller. Play requests stop anything active,
 * then call playVideo; for AirPlayDeviceInfo devices this happens after a 700 ms delay. The
 * constructor registers this object for the player's state callbacks, which are handled here and
 * then forwarded to playerListener until release unregisters it.
 */
package app.cast.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.google.gson.Gson;

import app.analytics.MediaCounter;
import app.control.MediaPlayerManager;
import app.util2.StreamingStandby;
import media.MediaPlaylist;
import response.PlaylistItem;
import controller.PlaylistController;
import controller.PlaylistControllerFactory;
import provider.PlaylistProvider;
import source.MediaPlaylistListener;
import source.MediaSource;

import java.util.ArrayList;

public class AirPlayMediaPlayer implements MediaSource, MediaPlayerApi.MediaPlayerStateListener, MediaPlaylistListener, PlaylistController.PlaylistControllerListener {

    /**
     * Bound to the main looper, so delayed starts and playlist setup run on the UI thread whatever
     * thread the request came from.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Only tested for being an AirPlayDeviceInfo, which chooses the delayed start path.
     */
    private final DeviceInfo deviceInfo;
    /**
     * Null until setupPlaylist runs and set back to null by release. Index lookups fall back to 0
     * while it is null, but playVideo relies on it being set.
     */
    private PlaylistController playlistController;
    private MediaPlaylistListener playbackListener;
    /**
     * Replaced by both loadPlaylist and setupPlaylist. getPlaylistItems, playItemJson and
     * playIndex read it without a null check, so one of those two methods must have run first.
     */
    private MediaPlaylist playlist;
    private MediaPlayerApi.MediaPlayerStateListener playerListener;
    /**
     * Set by mediaPlayerDurationIsReady; after a failure or a stop it reads -1 until the next
     * report.
     */
    private long duration;
    /**
     * Last position passed to notifyItemChanged, first seeded from the playlist's start_index by
     * loadPlaylist. getCurrentIndex returns it when isPigeonDevice() is true.
     */
    private int startIndex = 0;


    /**
     * connectionManager is not kept. From here on, the shared player's state callbacks reach this
     * object until release removes it.
     */
    public AirPlayMediaPlayer(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        MediaPlayerManager.getInstance().getPlayer().addStateListener(this);
    }

    /**
     * Needs setupPlaylist to have run, because the item index comes from playlistController. A
     * null controller throws, and the catch reports it as a failure, as a refused play is.
     * Listeners hear about the item change before play is attempted.
     */
    private void playVideo(String url, String orientation, String title, String thumbnail, String subtitle, String type) {
        try {
            // The item carries the controller's getItemIndex(), while listeners receive
            // getPosition() as the list position.
            MediaItem mediaItem = new VideoMediaItem(url, orientation, title, playlistController.getItemIndex(), thumbnail, subtitle, type);

            notifyItemChanged(mediaItem, playlistController.getPosition());
            // A false return is reported through mediaPlayerDidFailed with code -1. That code
            // lands in the default branch, which moves to the next item unless isPigeonDevice() is
            // true.
            if (!MediaPlayerManager.getInstance().getPlayer().play(context, url, null, -1, title)) {
                mediaPlayerDidFailed(null, -1, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayerDidFailed(null, -1, "");
        }
    }

    @Override
    public void notifyPlaylistChanged() {
        if (playbackListener != null)
            playbackListener.notifyPlaylistChanged();
    }

    @Override
    public void onPlaylistLoaded(MediaPlaylist item) {
        // Posted so that the playlist swap and controller creation happen on the main thread even
        // when the load is reported from elsewhere.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                playlist = item;
                // Round-trips the item through JSON so setupPlaylist builds a new MediaPlaylist with
                // its raw JSON set. That new object replaces the one assigned on the line above.
                setupPlaylist(context, new Gson().toJson(item));
                // Sent after setupPlaylist, so listeners that read getPlaylistItems or
                // getCurrentIndex in response already see the new controller.
                notifyPlaylistChanged();
            }
        });
    }

    @Override
    public ArrayList<com.teltetix.media.item.MediaItem> getPlaylistItems() {
        ArrayList<com.teltetix.media.item.MediaItem> list = new ArrayList<>();
        // The loaded playlist (the controller holds the same one). Each entry becomes a video item
        // with an empty subtitle and type.
        for (PlaylistItem item : playlist.getPlaylist()) {
            // The entry's page goes into the slot that playVideo fills with orientation.
            list.add(new VideoMediaItem(item.getSrc(), item.getPage(), item.getTitle(), item.getIndex(), item.getImage(), "", ""));
        }
        return list;
    }

    @Override
    public void playItemJson(final String jsonData) {
        // Counted before any checks, so a request that later fails still counts.
        MediaCounter.getInstance().increment();
        // Any state other than STOPPED or UNKNOWN, such as playing or paused, is stopped so the
        // new stream replaces it.
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        // The JSON supplies source, title and image. Its page is then overwritten with the page of
        // the playlist entry at the current index; for example, current index 2 copies entry 2's
        // page. The index must be within the loaded playlist.
        final PlaylistItem item = new Gson().fromJson(jsonData, PlaylistItem.class);
        item.setPage(playlist.getPlaylist().get(getCurrentIndex()).getPage());
        // AirPlay devices wait 700 ms after the stop before playing, while other devices play at
        // once on the calling thread. The type is fixed to "stream" and the subtitle is empty.
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playVideo(item.getSrc(), item.getPage(), item.getTitle(), item.getImage(), "", "stream");
                }
            }, 700);
        } else {
            playVideo(item.getSrc(), item.getPage(), item.getTitle(), item.getImage(), "", "stream");
        }
    }

    @Override
    public void playMedia(final String url, final String orientation, final String title, final String thumbnail, final String subtitle, final String type) {
        MediaCounter.getInstance().increment();
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        // Same 700 ms AirPlay delay as playItemJson, but every field comes straight from the
        // caller.
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playVideo(url, orientation, title, thumbnail, subtitle, type);
                }
            }, 700);
        } else {
            playVideo(url, orientation, title, thumbnail, subtitle, type);
        }
    }

    @Override
    public void onPlaybackCleared(String _id) {
        // Counted like a play request; the _id is not used, and listeners are only told the
        // playlist changed.
        MediaCounter.getInstance().increment();
        notifyPlaylistChanged();
    }

    @Override
    public boolean showsVideo() {
        return true;
    }

    @Override
    public void onPlaylistError(PlaylistController playlistController, String s, String reason) {
        // Active playback is stopped first, whether the list then advances or ends.
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        if (playlistController.hasNext()) {
            next();
            // s must parse as an integer, or Integer.valueOf throws NumberFormatException. Any
            // code other than 10000 is shown as "s:reason". Code 10000 shows a fixed string
            // resource and announces the item at the controller's position, with its page as the
            // URL, its title followed by its index, and type "html" when it has none.
            if (Integer.valueOf(s).intValue() != 10000) {
                Toast.makeText(context, s + ":" + reason, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error_msg_cant_get_source), Toast.LENGTH_SHORT).show();
                // Read after next() has been called. The position and list come from the
                // parameter, while the item index comes from this object's own controller field.
                int index = playlistController.getPosition();
                PlaylistItem item = playlistController.getPlaylist().getPlaylist().get(index);
                notifyItemChanged(new VideoMediaItem(item.getPage(), item.getPage(), item.getTitle() + " " + item.getIndex(), this.playlistController.getItemIndex(), item.getImage(), "", item.getType() == null ? "html" : item.getType()), playlistController.getPosition());
                StreamingStandby.startStandbyImage(context);
            }
        } else {
            // No further item, so listeners hear that playback stopped instead of the list
            // advancing.
            notifyPlaybackStopped();
        }
    }

    @Override
    public void decreaseVolume() {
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
        // With isPigeonDevice() this returns the locally tracked startIndex, or 0 before any
        // playlist. Otherwise it returns the controller's position, or 0 without a controller.
        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            return playlist != null ? startIndex : 0;
        }
        return playlistController != null ? playlistController.getPosition() : 0;
    }

    @Override
    public void increaseVolume() {
        MediaPlayerManager.getInstance().getPlayer().increaseVolume();
    }

    @Override
    public void playIndex(int i) {
        // With isPigeonDevice() the playlist's start index is updated before the player is asked
        // to jump, which requires a loaded playlist. Otherwise the controller handles the jump,
        // and without one the call does nothing.
        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            playlist.setStart_index(i);
            MediaPlayerManager.getInstance().getPlayer().playIndex(i);
        } else if (playlistController != null) {
            playlistController.playIndex(i);
        }
    }

    @Override
    public void setPlaybackListener(MediaPlaylistListener mediaPlaylistListener) {
        this.playbackListener = mediaPlaylistListener;
    }

    @Override
    public MediaPlayerApi.State getState() {
        return MediaPlayerManager.getInstance().getPlayer().getState();
    }

    /**
     * Providers are ignored; items come only from the loaded playlist.
     */
    @Override
    public void setItemProvider(PlaylistProvider itemProvider) {

    }

    @Override
    public void loadPlaylist(String jsonData) {
        // Keeps the raw JSON, registers this object as the playlist's listener and seeds
        // startIndex before handing the playlist to the shared player.
        playlist = new Gson().fromJson(jsonData, MediaPlaylist.class);
        playlist.setRawJson(jsonData);
        playlist.setMediaPlayListListener(this);
        startIndex = playlist.getStart_index();
        MediaPlayerManager.getInstance().getPlayer().loadPlaylist(context, playlist);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int i, String s) {
        // Cleared first, whatever the code.
        duration = -1;
        // Codes 1, 3, 4 and 6 stop the reporting player, so they need a non-null mediaPlayerApi,
        // and code 2 does nothing locally. Codes 5 and 7 and any other code, including playVideo's
        // -1, advance unless isPigeonDevice() is true. The failure is forwarded afterwards in
        // every case.
        switch (i) {
            case 1:
                mediaPlayerApi.stop();
                break;
            case 2:
                break;
            case 3:
                mediaPlayerApi.stop();
                break;
            case 4:
                mediaPlayerApi.stop();
                break;
            case 5:
                if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                    next();
                }
                break;
            case 6:
                mediaPlayerApi.stop();
                break;
            case 7:
                if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                    next();
                }
                break;
            default:
                if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                    next();
                }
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
        duration = -1;
        // Only a REMOTE stop triggers local action. If the controller has another item, the
        // standby image starts and playback moves on; without a controller or a next item,
        // streaming is stopped through MediaPlayerManager. Other causes are only forwarded.
        switch (cause) {
            case REMOTE:
                if (playlistController != null && playlistController.hasNext()) {
                    StreamingStandby.startStandbyImage(context);
                    next();
                } else
                    MediaPlayerManager.getInstance().stopStreaming(context);
                break;
        }
        if (playerListener != null) {
            playerListener.mediaPlayerDidStop(mediaPlayerApi, cause);
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, long l) {
        // Stored so getDuration can answer without asking the player.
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
        // With isPigeonDevice() the player advances unless the current index is the last one; for
        // example, index 4 of a five-item list makes no call, and there is no wrap-around.
        // Otherwise the controller decides, and nothing happens without one.
        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            if (playlist != null) {
                if (getCurrentIndex() != playlist.getPlaylist().size() - 1)
                    MediaPlayerManager.getInstance().getPlayer().next();
            }
        } else if (playlistController != null) {
            playlistController.next();
        }
    }

    @Override
    public void notifyPlaybackStopped() {
        if (playbackListener != null)
            playbackListener.notifyPlaybackStopped();
    }

    @Override
    public boolean pause() {
        return MediaPlayerManager.getInstance().getPlayer().pause();
    }

    @Override
    public void previous() {
        // With isPigeonDevice() index 0 blocks the call. Otherwise the controller is used without
        // a null check, so setupPlaylist must have run.
        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            if (getCurrentIndex() != 0)
                MediaPlayerManager.getInstance().getPlayer().previous();
        } else {
            playlistController.previous();
        }
    }

    @Override
    public void release() {
        // After unregistering, no further player callbacks arrive. With the controller cleared,
        // getCurrentIndex falls back to 0 outside isPigeonDevice(); with the listeners cleared,
        // notifications become no-ops. playlist is kept.
        MediaPlayerManager.getInstance().getPlayer().removeStateListener(this);
        playlistController = null;
        playbackListener = null;
        playerListener = null;
    }

    @Override
    public boolean resume() {
        return MediaPlayerManager.getInstance().getPlayer().resume();
    }

    public void setupPlaylist(Context context, String jsonData) {
        // Unlike loadPlaylist, this does not pass the playlist to the shared player. It builds a
        // controller and passes this object to the factory as its listener, so callbacks such as
        // onPlaylistError come here.
        playlist = new Gson().fromJson(jsonData, MediaPlaylist.class);
        playlist.setRawJson(jsonData);
        playlist.setMediaPlayListListener(this);
        playlistController = PlaylistControllerFactory.create(context, playlist, this);
    }

    @Override
    public void seek(int i) {
        MediaPlayerManager.getInstance().getPlayer().seek(i);
    }

    @Override
    public void stop() {
        MediaPlayerManager.getInstance().getPlayer().stop();
    }

    @Override
    public void notifyItemChanged(MediaItem item, int i) {
        // The position is recorded even when no playbackListener is set, so under isPigeonDevice()
        // getCurrentIndex follows each announced item.
        this.startIndex = i;
        if (playbackListener != null)
            playbackListener.notifyItemChanged(item, i);
    }
}
