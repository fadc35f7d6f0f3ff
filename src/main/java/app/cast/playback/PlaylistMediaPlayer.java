/*
 * Plays the items of a PlaylistProvider one at a time on the shared player, tracking the current
 * index itself. looping starts true and is never changed, so next and previous wrap around at both
 * ends. playIndex stores the index, cancels pending posts and, after 700 ms on the main thread,
 * plays the item's URL directly. When isPigeonDevice() is true it instead turns the provider's
 * items into playlist JSON for the player, or moves the start index of a playlist already built.
 * next and previous move the index and go through playIndex, or use the player's own next and
 * previous under isPigeonDevice(). Failures and REMOTE stops can advance the list before being
 * forwarded to playerListener.
 */
package app.cast.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;
import com.google.gson.Gson;

import app.control.MediaPlayerManager;
import media.MediaPlaylist;
import playlist.PlaylistJson;
import provider.PlaylistProvider;
import source.MediaPlaylistListener;
import source.MediaSource;

import java.util.ArrayList;

public class PlaylistMediaPlayer implements MediaSource, MediaPlayerApi.MediaPlayerStateListener, MediaPlaylistListener {

    /**
     * Used only by playIndex, which clears all of its pending callbacks so that only the newest
     * start request runs.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayerApi.MediaPlayerStateListener playerListener;
    private MediaPlaylistListener playbackListener;
    /**
     * -1 until playIndex, next or previous sets it; next from -1 goes to 0.
     */
    private int currentIndex = -1;
    private long duration = -1;
    private Context context;
    /**
     * Never reassigned here, so next and previous always wrap.
     */
    private boolean looping = true;
    private PlaylistProvider itemProvider;
    /**
     * Null until the first isPigeonDevice() play builds it from the provider's items, and null
     * again after setItemProvider.
     */
    private MediaPlaylist playlist;

    public PlaylistMediaPlayer(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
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
        // Null rather than an empty list when there is no provider; mediaPlayerDidFailed checks
        // for this.
        if (itemProvider == null) {
            return null;
        }
        return itemProvider.getItems();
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
    public boolean showsVideo() {
        return false;
    }

    public PlaylistProvider getItemProvider() {
        return itemProvider;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void setItemProvider(PlaylistProvider itemProvider) {
        this.itemProvider = itemProvider;
        // Clearing playlist makes the next isPigeonDevice() play rebuild it from the new provider
        // instead of reusing the old one.
        this.playlist = null;
        notifyPlaylistChanged();
    }

    @Override
    public void increaseVolume() {
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            MediaPlayerManager.getInstance().getPlayer().increaseVolume();
    }

    @Override
    public void playIndex(final int i) {
        // Stored before the guard, so even an ignored call changes getCurrentIndex.
        currentIndex = i;

        if (getItemProvider() == null || getItemProvider().size() == 0 || MediaPlayerManager.getInstance().getPlayer() == null)
            return;

        // Cancels any earlier delayed start, so rapid calls play only the last index requested.
        handler.removeCallbacksAndMessages(null);

        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 700 ms later and reads currentIndex at that moment; i is used only for
                    // the player's own playIndex.
                    notifyItemChanged((MediaItem) getItemProvider().getItem(currentIndex), currentIndex);
                    // The first play builds JSON from every provider item, with the current index
                    // as the start, and loads it into the player. Later plays only move that
                    // playlist's start index and ask the player to jump.
                    if (playlist == null) {
                        String jsonData = PlaylistJson.toJson(getPlaylistItems(), currentIndex);
                        loadPlaylist(jsonData);
                    } else {
                        playlist.setStart_index(currentIndex);
                        MediaPlayerManager.getInstance().getPlayer().playIndex(i);
                    }
                }
            }, 700);
        } else {
            // Only a playing or paused player is stopped before the delayed start.
            if (MediaPlayerManager.getInstance().getPlayer().getState() == MediaPlayerApi.State.PLAYING
                    || MediaPlayerManager.getInstance().getPlayer().getState() == MediaPlayerApi.State.PAUSED) {
                MediaPlayerManager.getInstance().getPlayer().stop();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged((MediaItem) getItemProvider().getItem(currentIndex), currentIndex);
                    MediaItem item = (MediaItem) getItemProvider().getItem(currentIndex);
                    try {
                        // Exceptions from play are printed and not passed on.
                        MediaPlayerManager.getInstance().getPlayer().play(context, item.getUrl(), null, 0, item.getTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 700);

        }

    }

    @Override
    public void setPlaybackListener(MediaPlaylistListener mediaPlaylistListener) {
        this.playbackListener = mediaPlaylistListener;
    }

    @Override
    public MediaPlayerApi.State getState() {
        // UNKNOWN when the manager has no player.
        if (MediaPlayerManager.getInstance().getPlayer() != null)
            return MediaPlayerManager.getInstance().getPlayer().getState();

        return MediaPlayerApi.State.UNKNOWN;
    }

    @Override
    public void loadPlaylist(String jsonData) {
        // Replaces playlist and hands it to the shared player. onPlaylistLoaded is empty here, so
        // no further setup follows.
        playlist = new Gson().fromJson(jsonData, MediaPlaylist.class);
        playlist.setMediaPlayListListener(this);
        MediaPlayerManager.getInstance().getPlayer().loadPlaylist(context, playlist);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int i, String s) {
        duration = -1;
        // Codes 3, 4 and 6 stop the reporting player, and code 2 does nothing locally. Codes 5 and
        // 7 and any other code, including 1, skip ahead only when isPigeonDevice() is false and
        // the provider has more than one item; for example, a one-item list never retries. The
        // failure is forwarded either way.
        switch (i) {
            case 2:
                break;
            case 3:
                mediaPlayerApi.stop();
                break;
            case 4:
                mediaPlayerApi.stop();
                break;
            case 5:
                if (!MediaPlayerManager.getInstance().isPigeonDevice() && getPlaylistItems() != null && getPlaylistItems().size() > 1) {
                    next();
                }
                break;
            case 6:
                mediaPlayerApi.stop();
                break;
            case 7:
                if (!MediaPlayerManager.getInstance().isPigeonDevice() && getPlaylistItems() != null && getPlaylistItems().size() > 1) {
                    next();
                }
                break;
            default:
                if (!MediaPlayerManager.getInstance().isPigeonDevice() && getPlaylistItems() != null && getPlaylistItems().size() > 1) {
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
        switch (cause) {
            case REMOTE:
                // A REMOTE stop moves on unless isPigeonDevice() is true or there is no provider.
                // Because looping is on, this wraps from the last item back to 0.
                if (!MediaPlayerManager.getInstance().isPigeonDevice() && getItemProvider() != null) {
                    next();
                }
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
        // Steps past the end wrap to 0; for example, with 3 items, index 2 becomes 3, then 0, and
        // item 0 plays. A provider is required, because size() is read without a check.
        currentIndex++;
        if (currentIndex >= getItemProvider().size()) {
            if (looping) {
                currentIndex = 0;
                if (MediaPlayerManager.getInstance().isPigeonDevice()) {
                    MediaPlayerManager.getInstance().getPlayer().next();
                } else
                    playIndex(currentIndex);
            } else {
                currentIndex--;
                playbackListener.notifyPlaybackStopped();
            }
        } else {
            // Under isPigeonDevice() only the local index moves here, and the player advances
            // through its own playlist.
            if (MediaPlayerManager.getInstance().isPigeonDevice())
                MediaPlayerManager.getInstance().getPlayer().next();
            else
                playIndex(currentIndex);
        }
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
        // Mirror of next: from 0 it wraps to the last index, so with 3 items it goes to 2.
        currentIndex--;
        if (currentIndex < 0) {
            if (looping) {
                currentIndex = getItemProvider().size() - 1;
                if (MediaPlayerManager.getInstance().isPigeonDevice()) {
                    MediaPlayerManager.getInstance().getPlayer().previous();
                } else
                    playIndex(currentIndex);
            } else {
                currentIndex++;
                playbackListener.notifyPlaybackStopped();
            }
        } else {
            if (MediaPlayerManager.getInstance().isPigeonDevice())
                MediaPlayerManager.getInstance().getPlayer().previous();
            else
                playIndex(currentIndex);
        }
    }

    @Override
    public void release() {
        // Listeners are told of a REMOTE stop with no player before being cleared. playerListener
        // must be set, because it is called without a null check.
        playerListener.mediaPlayerDidStop(null, MediaPlayerApi.Cause.REMOTE);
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
