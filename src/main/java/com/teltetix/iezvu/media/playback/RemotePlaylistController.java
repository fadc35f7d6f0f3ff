/*
 * Drives playback of a JSON playlist through the shared player session, and registers itself as
 * that session's state listener when it is constructed. A playlist given to open goes straight to
 * the session. A playlist given to setPlayList or loadPlaylistJson gets a PlaylistLoader, which
 * resolves entries and calls back onMediaChanged, onSingleItem or onPlaybackStarted. On pigeon
 * devices navigation goes to the session's playItem, resume and pause; on other devices it uses
 * the loader's jumpTo, next and previous. castMediaItem opens each resolved source, and stop or
 * failure callbacks may move on to the next entry or close the player window.
 */
package com.teltetix.iezvu.media.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.display.DisplayManager;
import com.teltetix.ezdisplay.utils.StandbyImageUtils;
import app.control.MediaPlayerManager;
import com.teltetix.media.config.PlayList;
import com.teltetix.media.control.MediaPlayListListener;
import com.teltetix.media.control.MediaPlayerController;
import com.teltetix.media.playlist.PlaylistEntry;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.teltetix.media.items.MediaItemList;
import com.teltetix.media.playback.loader.PlaylistLoader;
import com.teltetix.media.playback.loader.PlaylistLoaderFactory;
import com.google.gson.Gson;

import java.util.ArrayList;

public class RemotePlaylistController implements MediaPlayerApi.MediaPlayerStateListener, MediaPlayerController, MediaPlayListListener, PlaylistLoader.PlaybackListener {
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by getCurrentIndex only on pigeon devices; set from the start index in open and updated
     * by onItemSelected.
     */
    private int currentIndex = 0;
    private Context context;
    private MediaPlayerApi.MediaPlayerStateListener stateListener;
    private MediaPlayListListener playlistListener;
    private PlaylistLoader playlistLoader;
    private PlayList playlistData;
    /**
     * Starts at 0 and is set to -1 by any stop or failure until the next duration report.
     */
    private long duration;
    private final DeviceInfo deviceInfo;
    public RemotePlaylistController(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        MediaPlayerManager.getInstance().getPlayerSession().addStateListener(this);
    }

    /**
     * Replaces any previous loader, with this object as both the playlist listener and the
     * loader's playback listener.
     */
    public void loadPlaylistJson(Context context, String playlist){
        playlistData = new Gson().fromJson(playlist, PlayList.class);
        playlistData.setMediaPlayListListener(this);
        playlistLoader = PlaylistLoaderFactory.create(context, playlistData, this);
    }

    @Override
    public void selectItem(int index) {
        // On non-pigeon devices without a loader, the call does nothing.
        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            playlistData.setStart_index(index);
            MediaPlayerManager.getInstance().getPlayerSession().playItem( index);
        } else if (playlistLoader!=null ){
            playlistLoader.jumpTo(index);
        }
    }

    @Override
    public void open(String json) {
        playlistData = new Gson().fromJson(json, PlayList.class);
        playlistData.setMediaPlayListListener(this);
        // The start index becomes the current index that pigeon devices report through
        // getCurrentIndex.
        currentIndex = playlistData.getStart_index();
        MediaPlayerManager.getInstance().getPlayerSession().loadPlaylist(context, playlistData);
    }

    @Override
    public void play() {
        MediaPlayerManager.getInstance().getPlayerSession().play();
    }

    @Override
    public boolean isPlaying() {
        return MediaPlayerManager.getInstance().getPlayerSession().isPlaying();
    }

    @Override
    public boolean isPaused() {
        return MediaPlayerManager.getInstance().getPlayerSession().isPaused();
    }
    @Override
    public void seekTo(int milliseconds) {
        MediaPlayerManager.getInstance().getPlayerSession().seekTo(milliseconds);
    }

    @Override
    public void resume() {
        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            // On pigeon devices, there is no advance past the last index. On other devices
            // advancing happens only once a loader exists.
            if(playlistData!=null && getCurrentIndex() != playlistData.getPlaylist().size()-1){
                MediaPlayerManager.getInstance().getPlayerSession().resume();
            }
        } else if (playlistLoader != null) {
            // Off pigeon devices, the loader's next drives the advance, and the new item comes
            // back through onMediaChanged or onSingleItem.
            playlistLoader.next();
        }
    }

    @Override
    public void pause() {
        // On pigeon devices, nothing happens at index 0. On other devices a loader must already
        // exist, because previous is called without a check.
        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            if (getCurrentIndex() != 0) {
                MediaPlayerManager.getInstance().getPlayerSession().pause();
            }
        } else {
            playlistLoader.previous();    
        }
    }

    @Override
    public void stop() {
        MediaPlayerManager.getInstance().getPlayerSession().stop();
    }

    @Override
    public void skipToPrevious() {
        MediaPlayerManager.getInstance().getPlayerSession().skipToPrevious();
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public MediaPlayerApi.State getState() {
        return MediaPlayerManager.getInstance().getPlayerSession().getState();
    }

    /**
     * Builds a new list on every call, from the loaded playlist data on pigeon devices and from the
     * loader's playlist otherwise.
     */
    @Override
    public ArrayList<MediaItem> getMediaItems() {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        PlayList source = MediaPlayerManager.getInstance().isPigeonDevice() ? playlistData : playlistLoader.getPlayList();
        for (PlaylistEntry  entry:source.getPlaylist()){
            // The entry's index field goes into the fourth argument and its image into the fifth,
            // matching castMediaItem's order.
            items.add(new VideoMediaItem(entry.getSrc(), entry.getPage(), entry.getTitle(), entry.getIndex(), entry.getImage(), "", ""));
        }

        return items;
    }

    @Override
    public void setStateListener(MediaPlayerApi.MediaPlayerStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setPlayListListener(MediaPlayListListener listener) {
        this.playlistListener = listener;
    }

    @Override
    public int getCurrentIndex() {
        // Returns 0 before any playlist data exists on pigeon devices, and before any loader
        // exists on other devices.
        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            if (playlistData!= null) {
                return currentIndex;
            } else {
                return 0;
            }
        } else if (playlistLoader!=null) {
            return playlistLoader.getCurrentIndex();
        }
        return 0;
    }

    @Override
    public void skipToNext() {
        // Dropping the loader makes selectItem and resume do nothing afterwards on non-pigeon
        // devices.
        MediaPlayerManager.getInstance().getPlayerSession().removeStateListener(this);
        playlistLoader = null;
        playlistListener = null;
        stateListener = null;
    }


    @Override
    public void setMediaItems(MediaItemList mediaItems) {

    }

    @Override
    public void onItemSelected(MediaItem item, int index) {
        // Recording the index first keeps getCurrentIndex in step with every selection reported on
        // pigeon devices.
        currentIndex = index;
        if(playlistListener != null){
            playlistListener.onItemSelected(item, index);
        }
    }

    @Override
    public void onPlayStarted() {
        if(playlistListener != null){
            playlistListener.onPlayStarted();
        }
    }

    @Override
    public void onPlayStopped() {
        if(playlistListener != null){
            playlistListener.onPlayStopped();
        }
    }

    @Override
    public void setPlayList(final PlayList playList) {
        // Runs on the main thread. Because loadPlaylistJson parses the JSON again, playlistData
        // ends up as that reparsed copy rather than the object passed in.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playlistData = playList;
                loadPlaylistJson(context, new Gson().toJson(playList));
                onPlayStarted();
            }
        });
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi player) {
        if (stateListener != null) {
            stateListener.mediaPlayerDidStart(player);
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi player, MediaPlayerApi.Cause cause) {
        // Any stop clears the duration. On a REMOTE stop, a loader with more entries shows the
        // standby image and advances; with no loader, or at the end, the player window closes.
        // Pigeon devices are not excluded here.
        duration = -1;
        switch (cause) {
            case REMOTE:
                if(playlistLoader != null){
                    if(playlistLoader.hasNext()){
                        StandbyImageUtils.showStandbyImage(context);
                        resume();
                    }else{
                        MediaPlayerManager.getInstance().closeMediaPlayerWindow(context);
                    }
                }else{
                    MediaPlayerManager.getInstance().closeMediaPlayerWindow(context);
                }
                break;
        }
        if (stateListener != null) {
            stateListener.mediaPlayerDidStop(player, cause);
        }
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi player, int error, String message) {
        duration = -1;
        // Codes 1, 3, 4 and 6 stop the player, and code 2 does nothing. Codes 5 and 7, and any
        // unlisted code, advance through resume on non-pigeon devices. For example, castMediaItem
        // reports -1 with a null player, which reaches the default branch, so player.stop is never
        // called on null.
        switch (error) {
            case 1:
                player.stop();
                break;
            case 2:
                break;
            case 3:
                player.stop();
                break;
            case 4:
                player.stop();
                break;
            case 5:
                if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                    resume();
                }
                break;
            case 6:
                player.stop();
                break;
            case 7:
                if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                    resume();
                }
                break;
            default:
                if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                    resume();
                }
        }
        if (stateListener != null) {
            stateListener.mediaPlayerDidFailed(player, error, message);
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi player, long currentTimeMiliseconfs) {
        if (stateListener != null) {
            stateListener.mediaPlayerTimeDidChange(player, currentTimeMiliseconfs);
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi player, long durationMiliseconds) {
        duration = durationMiliseconds;
        if (stateListener != null) {
            stateListener.mediaPlayerDurationIsReady(player, durationMiliseconds);
        }
    }

    @Override
    public void onMediaChanged(final String src, final String page, final String title, final String image, final String mediaType, final String contentType) {
        // Stops the display, then calls stop() whenever the session is neither STOPPED nor
        // UNKNOWN, before casting the new item.
        DisplayManager.getInstance().stop();
        if (getState() != MediaPlayerApi.State.STOPPED &&
                getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        // On AirPlay devices the cast waits 700 ms on the main handler; other devices cast at
        // once.
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    castMediaItem(src, page, title, image, mediaType, contentType);
                }
            }, 700);
        } else {
            castMediaItem(src, page, title, image, mediaType, contentType);
        }
    }

    private void castMediaItem(String src, String page, String title, String image, String mediaType, String contentType){
        try {
            // Needs a loader. An exception, including one from a missing loader, is caught and
            // printed. A false result from openMedia is reported as error -1, which on non-pigeon
            // devices moves to the next entry.
            onItemSelected(new VideoMediaItem(src, page, title, playlistLoader.getStartIndexString(), image, mediaType, contentType), playlistLoader.getCurrentIndex());
            if (!MediaPlayerManager.getInstance().getPlayerSession().openMedia(context, src, null, -1, title)) {
                mediaPlayerDidFailed(null, -1, "");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaylistReady(String playlist) {
        DisplayManager.getInstance().stop();
        onPlayStarted();
    }

    @Override
    public void onPlaybackStarted(PlaylistLoader controller, String errorCode, String errorMessage) {
        // The active session is stopped before the loader moves on, so the next item does not open
        // over the current one.
        if (getState() != MediaPlayerApi.State.STOPPED &&
                getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        if (controller.hasNext()) {
            resume();
            // errorCode must be numeric, or Integer.valueOf throws NumberFormatException. Any code
            // other than 10000 is shown as "code:message".
            if (Integer.valueOf(errorCode) != 10000) {
                Toast.makeText(context, errorCode + ":" +errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error_msg_cant_get_source), Toast.LENGTH_SHORT).show();

                // This is read after resume, so on non-pigeon devices it is the index reached by
                // next(). That entry is reported with its page as both source and page, its index
                // added to its title, and "html" as the type when none is set.
                int index = controller.getCurrentIndex();
                PlaylistEntry entry = controller.getPlayList().getPlaylist().get(index);
                onItemSelected(new VideoMediaItem(entry.getPage(), entry.getPage(), entry.getTitle() + " " + entry.getIndex(), playlistLoader.getStartIndexString(), entry.getImage(), "", entry.getType() == null ? "html" : entry.getType()), controller.getCurrentIndex());

                StandbyImageUtils.showStandbyImage(context);
            }
        } else {
            // With no entries left, the playlist listener is told that play stopped.
            onPlayStopped();
        }
    }

    @Override
    public void onSingleItem(String entry) {
        DisplayManager.getInstance().stop();
        if (getState() != MediaPlayerApi.State.STOPPED &&
                getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
        final PlaylistEntry item = new Gson().fromJson(entry, PlaylistEntry.class);
        // Needs playlistData. The parsed entry takes its page from the playlist entry at the
        // current index, then is cast with content type "stream".
        item.setPage(playlistData.getPlaylist().get(getCurrentIndex()).getPage());
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    castMediaItem(item.getSrc(), item.getPage(), item.getTitle(), item.getImage(), "", "stream");
                }
            }, 700);
        } else {
            castMediaItem(item.getSrc(), item.getPage(), item.getTitle(), item.getImage(), "", "stream");
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
