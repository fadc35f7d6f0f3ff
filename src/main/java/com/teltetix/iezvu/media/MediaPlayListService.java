/*
 * A bound service that owns the current MediaSource player, controls it for the UI and fans its
 * events out to listeners. Clients bind to get the instance through LocalBinder, install a player
 * with setPlayer, then drive it with calls such as playItemAt, pause, seekTo and setPlayList.
 * setPlayer makes the service the player's state and playback listener, so each player event
 * arrives here and is repeated to every listener added with addStateListener or
 * addPlayListListener. A partial wake lock is held from setPlayer until releasePlayer or
 * onDestroy, keeping the CPU running while the screen is off.
 */
package com.teltetix.iezvu.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApi.Cause;
import com.teltetix.androidkit.ezcast.MediaPlayerApi.MediaPlayerStateListener;
import com.teltetix.media.item.MediaItem;

import media.MediaPlaylist;
import source.MediaPlaylistListener;
import source.MediaSource;
import com.teltetix.media.items.MediaItemList;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayListService extends Service implements MediaPlayerApi.MediaPlayerStateListener, MediaPlaylistListener {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write lists let a listener add or remove itself from inside a callback without a
     * ConcurrentModificationException; the synchronized blocks also serialize adding, removing and
     * notifying.
     */
    private CopyOnWriteArrayList<MediaPlayerStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<MediaPlaylistListener> playListListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until setPlayer and again after releasePlayer; methods that call it without a null
     * check need a player to have been set.
     */
    private MediaSource player;
    private WakeLock wakeLock = null;

    private void acquireWakeLock()
    {
        // The null check means repeated setPlayer calls take the lock only once, so a single
        // release in releaseWakeLock balances it.
        if ( wakeLock == null)
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaService");
            if ( wakeLock != null )
            {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock()
    {
        if ( wakeLock != null )
        {
            wakeLock.release();
            // Clearing the field lets the next setPlayer acquire a fresh lock.
            wakeLock = null;
        }
    }

    @Override
    public void notifyPlaybackStopped() {
        // Playlist events from the player are repeated to each playlist listener in the order they
        // were added.
        synchronized (playListListeners) {
            for (MediaPlaylistListener l : playListListeners) {
                l.notifyPlaybackStopped();
            }
        }
    }

    @Override
    public void onPlaylistLoaded(MediaPlaylist currentMediaItem) {
        synchronized (playListListeners) {
            for (MediaPlaylistListener l : playListListeners) {
                l.onPlaylistLoaded(currentMediaItem);
            }
        }
    }

    @Override
    public void notifyPlaylistChanged() {
        synchronized (playListListeners) {
            for (MediaPlaylistListener l : playListListeners) {
                l.notifyPlaylistChanged();
            }
        }
    }

    @Override
    public void notifyItemChanged(MediaItem mediaUrl, int progress) {
        synchronized (playListListeners) {
            for (MediaPlaylistListener l : playListListeners) {
                l.notifyItemChanged(mediaUrl, progress);
            }
        }
    }

    /**
     * Returned by onBind so clients in the same process can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public MediaPlayListService getService() {
            return MediaPlayListService.this;
        }
    }

    public void addPlayListListener(MediaPlaylistListener listener) {
        synchronized (playListListeners) {
            // A listener already present is not added again, so it hears each event once.
            if (!playListListeners.contains(listener))
                playListListeners.add(listener);
        }
    }

    public void addStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        synchronized (stateListeners) {
            if (!stateListeners.contains(listener))
                stateListeners.add(listener);
        }
    }

    public void decreaseVolume() {
        player.decreaseVolume();
    }

    public int getCurrentPosition() {
        // Returns the player's playlist index, not a time position; 0 when no player is set.
        if (player != null)
            return player.getCurrentIndex();
        return 0;
    }

    public long getDuration() {
        return player.getDuration();
    }

    public ArrayList<MediaItem> getPlayList() {
        // Returns null, not an empty list, when no player is set.
        if (player == null)
            return null;
        return player.getPlaylistItems();
    }

    public MediaSource getPlayer() {
        return player;
    }

    public MediaPlayerApi.State getState() {
        if (player == null)
            return MediaPlayerApi.State.UNKNOWN;
        return player.getState();
    }

    public void increaseVolume() {
        player.increaseVolume();
    }

    public void playNext() {
        if (player != null)
            player.next();
    }

    public boolean pause() {
        return player.pause();
    }

    public void playItemAt(int idx) {
        player.playIndex(idx);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi player, int errorCode, String errorMessage) {
        // State events are forwarded unchanged, player argument included, to every state listener.
        synchronized (stateListeners) {
            for (MediaPlayerStateListener l : stateListeners) {
                l.mediaPlayerDidFailed(player, errorCode, errorMessage);
            }
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi player) {
        synchronized (stateListeners) {
            for (MediaPlayerStateListener l : stateListeners) {
                l.mediaPlayerDidStart(player);
            }
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi player, Cause cause) {
        synchronized (stateListeners) {
            for (MediaPlayerStateListener l : stateListeners) {
                l.mediaPlayerDidStop(player, cause);
            }
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi player, long duration) {
        synchronized (stateListeners) {
            for (MediaPlayerStateListener l : stateListeners) {
                l.mediaPlayerDurationIsReady(player, duration);
            }
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi player, long time) {
        synchronized (stateListeners) {
            for (MediaPlayerStateListener l : stateListeners) {
                l.mediaPlayerTimeDidChange(player, time);
            }
        }
    }

    public void setMediaUrl(String mediaUrl) {
        // The string goes straight to the player's loadPlaylist; playRemote passes playlist JSON
        // through here.
        player.loadPlaylist(mediaUrl);
    }

    public void playPrevious() {
        if (player != null)
            player.previous();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releasePlayer(null);
        super.onDestroy();
    }

    public void releasePlayer(MediaPlayerApi player) {
        // Releases and forgets the player, then drops the wake lock; a second call finds both null
        // and does nothing.
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        releaseWakeLock();
    }

    public void removePlayListListener(MediaPlaylistListener listener) {
        synchronized (playListListeners) {
            if (playListListeners.contains(listener))
                playListListeners.remove(listener);
        }
    }

    public void removeStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        synchronized (stateListeners) {
            if (stateListeners.contains(listener))
                stateListeners.remove(listener);
        }
    }

    public boolean resume() {
        return player.resume();
    }

    public void seekTo(int msec) {
        player.seek(msec);
    }

    public void setPlayList(ArrayList<MediaItem> playList) {
        // The items are wrapped in a MediaItemList that becomes the player's item provider.
        MediaItemList list = new MediaItemList(playList);
       player.setItemProvider(list);
    }

    public void setPlayer(MediaSource player) {
        // Any previous player is released first, so the service keeps only one; the new player is
        // then subscribed to and the wake lock taken.
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.player = player;
        this.player.setPlayerStateListener(this);
        this.player.setPlaybackListener(this);
        acquireWakeLock();
    }

    public void stop() {
        if (player != null)
            player.stop();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // the names the floating player and the player panels call

    public ArrayList<MediaItem> getPlaylist() {
        return getPlayList();
    }

    public int getCurrentIndex() {
        // Alias of getCurrentPosition, so it also returns 0 without a player.
        return getCurrentPosition();
    }

    public void playAt(int idx) {
        playItemAt(idx);
    }

    /** Plays a playlist given as the receiver's playlist JSON. */
    public void playRemote(String playlistJson) {
        setMediaUrl(playlistJson);
    }

    public void setMediaSource(MediaSource source) {
        // Same as setPlayer, including releasing the old player and taking the wake lock.
        setPlayer(source);
    }
}
