/*
 * Plays a list of local files through the shared player session from MediaPlayerManager, and
 * registers itself as that session's state listener when it is constructed. loadFiles builds the
 * item list and sets the index to 0. playCurrent and selectItem open the chosen item, while resume
 * and pause move the index forward or back by one. On pigeon devices, item changes go through the
 * session's playItem, resume and pause; on other devices each step reopens a file through playUrl.
 * Session callbacks update the cached duration and are passed on to the optional state listener.
 */
package com.teltetix.iezvu.media.playback;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import app.util2.AppRestarter;
import app.control.MediaPlayerManager;
import com.teltetix.media.config.PlayList;
import com.teltetix.media.control.MediaPlayListListener;
import com.teltetix.media.control.MediaPlayerController;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.teltetix.media.playlist.Caption;
import com.teltetix.media.playlist.PlaylistEntry;
import com.teltetix.media.items.MediaItemList;
import media.format.MediaTypes;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPlaylistController implements MediaPlayerApi.MediaPlayerStateListener, MediaPlayerController, MediaPlayListListener {
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays -1 until loadFiles sets it to 0; resume, pause and selectItem move it after that.
     */
    private int currentIndex = -1;
    private Context context;
    private ArrayList<MediaItem> playlist;
    private String currentUrl;
    private String subtitleUrl;
    /**
     * In milliseconds; -1 until mediaPlayerDurationIsReady reports a value, and set back to -1 by
     * mediaPlayerDidFailed.
     */
    private long duration = -1;
    private MediaPlayerApi.MediaPlayerStateListener stateListener;
    private MediaPlayListListener playlistListener;
    private boolean started = false;
    /**
     * Set only by open; on pigeon devices selectItem writes the start index into it, so open must
     * run before selectItem there.
     */
    private PlayList playlistData;

    public LocalPlaylistController(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        this.context = context;
        // The registration lasts until skipToNext removes it; until then every session callback
        // reaches this object.
        MediaPlayerManager.getInstance().getPlayerSession().addStateListener(this);
    }

    public void setSubtitleUrl(String urlPath) {
        subtitleUrl = urlPath;
    }

    /**
     * The old list is cleared before it is replaced, so a list returned earlier by getMediaItems
     * ends up empty. Each path becomes an item whose URL is a file URI from Uri.fromFile. The
     * index is set to 0 even when no paths are given, so playCurrent needs at least one path.
     */
    public void loadFiles(ArrayList<String> paths) {
        if(playlist != null){
            playlist.clear();
        }
        playlist = new ArrayList<MediaItem>();
        for (String path : paths) {
            File f = new File(path);
            MediaItem mediaItem = new VideoMediaItem(path,"",f.getName(),"",Uri.fromFile(f).toString(),"","");
            playlist.add(mediaItem);
        }
        currentIndex = 0;
    }
    
    public void playCurrent() {
        MediaItem mediaItem = playlist.get(currentIndex);
        // currentUrl must be set before playUrl runs, because the posted openMedia call and
        // streamFile read this field, not playUrl's argument.
        currentUrl = mediaItem.getUrl();
        onItemSelected(mediaItem, currentIndex);
        playUrl(currentUrl);
    }
    @Override
    public void selectItem(int index) {
        // On pigeon devices, the index is stored as the playlist data's start index and the
        // session plays the item itself; on other devices playCurrent reopens the file.
        currentIndex = index;
        if(MediaPlayerManager.getInstance().isPigeonDevice()){
            playlistData.setStart_index(currentIndex);
            onItemSelected(playlist.get(currentIndex), currentIndex);
            MediaPlayerManager.getInstance().getPlayerSession().playItem( index);
        }
        else{
            playCurrent();
        }
    }

    @Override
    public void open(String json) {
        // subtitleUrl must be non-null here because isEmpty is called on it. When it is non-empty
        // and the index is 0, the first entry gets a single caption. That caption is built by
        // serialising {"url": subtitleUrl} and reading it back through Gson as a Caption.
        playlistData = new Gson().fromJson(json, PlayList.class);
        if (!subtitleUrl.isEmpty() && currentIndex == 0) {
            PlaylistEntry playlistEntry = playlistData.getPlaylist().get(currentIndex);
            List<Caption> captions = new ArrayList<>();
            try {
                JSONObject obj = new JSONObject();
                obj.put("url", subtitleUrl);
                Caption caption = new Gson().fromJson(obj.toString(), Caption.class);
                captions.add(caption);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            playlistEntry.setCaptions(captions);
        }
        // Registering as the playlist listener before loadPlaylist lets the session's selection
        // and stop events come back through onItemSelected and onPlayStopped.
        playlistData.setMediaPlayListListener(this);
        MediaPlayerManager.getInstance().getPlayerSession().loadPlaylist(context, playlistData);
    }

    @Override
    public void play() {
        if (MediaPlayerManager.getInstance().getPlayerSession() != null) {
            MediaPlayerManager.getInstance().getPlayerSession().play();
        }
    }
    @Override
    public boolean isPlaying() {
        if (MediaPlayerManager.getInstance().getPlayerSession() != null) {
            return MediaPlayerManager.getInstance().getPlayerSession().isPlaying();
        }
        return false;
    }

    @Override
    public boolean isPaused() {
        if (MediaPlayerManager.getInstance().getPlayerSession() != null) {
            return MediaPlayerManager.getInstance().getPlayerSession().isPaused();
        }
        return false;
    }

    @Override
    public void seekTo(int milliseconds) {
        if (MediaPlayerManager.getInstance().getPlayerSession() != null) {
            MediaPlayerManager.getInstance().getPlayerSession().seekTo(milliseconds);
        }
    }
    private boolean hasNext(){
        // For example, with 3 items: index 1 gives 2 < 3, which is true; index 2 gives 3 < 3,
        // which is false.
        return (playlist != null && currentIndex+1 < playlist.size());
    }
    @Override
    public void resume() {
        // Advances the index by one only when a next item exists; on the last item it returns
        // without touching the session.
        if(hasNext()) {
            currentIndex++;
        }else{
            return;
        }
        if(MediaPlayerManager.getInstance().isPigeonDevice()){
            MediaPlayerManager.getInstance().getPlayerSession().resume();
        }
        else{
            // On non-pigeon devices, the item at the new index is reopened from its file.
            selectItem(currentIndex);
        }
    }

    @Override
    public void pause() {
        // Mirrors resume by stepping back one item; at index 0, or with no list, nothing happens.
        if(playlist != null && currentIndex-1 >= 0) {
            currentIndex--;
        }else{
            return;
        }
        if(MediaPlayerManager.getInstance().isPigeonDevice()){
            MediaPlayerManager.getInstance().getPlayerSession().pause();
        }
        else{
            selectItem(currentIndex);
        }
    }

    @Override
    public void stop() {
        if (MediaPlayerManager.getInstance().getPlayerSession()!=null) {
            MediaPlayerManager.getInstance().getPlayerSession().stop();
        }
    }

    @Override
    public void skipToPrevious() {
        if(MediaPlayerManager.getInstance().getPlayerSession()!=null){
            MediaPlayerManager.getInstance().getPlayerSession().skipToPrevious();
        }
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public MediaPlayerApi.State getState() {
        if(MediaPlayerManager.getInstance().getPlayerSession()!=null){
            return MediaPlayerManager.getInstance().getPlayerSession().getState();
        }
        return MediaPlayerApi.State.UNKNOWN;
    }

    @Override
    public ArrayList<MediaItem> getMediaItems() {
        // Returns the live list rather than a copy.
        return playlist;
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
        return currentIndex;
    }

    @Override
    public void skipToNext() {
        // Detaches from the session and drops both listeners, so no later callbacks are forwarded.
        MediaPlayerManager.getInstance().getPlayerSession().removeStateListener(this);
        playlistListener = null;
        stateListener = null;
    }

    @Override
    public void setMediaItems(MediaItemList mediaItems) {

    }

    @Override
    public void onItemSelected(MediaItem item, int index) {
        if(playlistListener != null){
            playlistListener.onItemSelected(item, index);
        }
    }

    @Override
    public void onPlayStarted() {

    }

    @Override
    public void onPlayStopped() {
        if(playlistListener != null){
            playlistListener.onPlayStopped();
        }
    }

    @Override
    public void setPlayList(PlayList playList) {

    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi player) {
        if (stateListener != null) {
            stateListener.mediaPlayerDidStart(player);
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi player, MediaPlayerApi.Cause cause) {
        // Only a REMOTE stop is acted on. On non-pigeon devices it plays the next file, or closes
        // the player window after the last one; on pigeon devices the session handles progression.
        // The state listener is notified in every case.
        switch (cause) {
            case REMOTE:
                if(!MediaPlayerManager.getInstance().isPigeonDevice()) {
                    if (hasNext()) {
                        resume();
                    } else {
                        MediaPlayerManager.getInstance().closeMediaPlayerWindow(context);
                    }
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
        switch (error) {
            // Codes 3, 4 and 6 stop the player; any other code is only forwarded.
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

    private void playUrl(String path) {
        try {
            Uri uri = Uri.parse(path);
            if (uri.getScheme() == null) {
                uri = uri.buildUpon().scheme("file").build();
            }
        } catch (Exception e) {
            // If Uri.fromFile also throws, the method returns without opening anything.
            try {
                e.printStackTrace();
                Uri uri = Uri.fromFile(new File(path));
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }
        try {
            // If the session is in any state other than STOPPED or UNKNOWN, stop() is called
            // before the new media opens.
            if (getState() != MediaPlayerApi.State.STOPPED &&
                    getState() != MediaPlayerApi.State.UNKNOWN) {
                stop();
            }
            final File subtitleFile;
            // The subtitle is considered only for video extensions. Because shouldUseCaptionFile
            // returns true, the choice then depends on subtitleUrl being non-empty and the index
            // being 0.
            String extension = AppRestarter.getFileExtension(path).toLowerCase();
            if (MediaTypes.isVideo(extension)) {
                if(shouldUseCaptionFile()){
                    if(!subtitleUrl.isEmpty() && currentIndex == 0){
                        subtitleFile = new File(subtitleUrl);
                    }else{
                        subtitleFile = null;
                    }
                }else{
                    subtitleFile = null;
                }
            }
            else {
                subtitleFile = null;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // The subtitle is streamed only for the first item. Otherwise openMedia is posted to
            // the main looper, so it runs on the UI thread even when playUrl is called elsewhere.
            if (subtitleFile != null && currentIndex <= 0) {
                streamFile(subtitleFile);
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        MediaPlayerManager.getInstance().getPlayerSession().openMedia(context, currentUrl, "", 0,"");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Streams the subtitle file to the player session, then opens the current media.
    private void streamFile(final File subtitleFile) {
        if(subtitleFile != null){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The extension keeps its dot: "movie.srt" gives ".srt". A name without a
                        // dot makes substring(-1) throw; that exception is caught, and the media
                        // still opens in onPostExecute.
                        String extension = subtitleFile.getName().substring(subtitleFile.getName().lastIndexOf('.'));
                        MediaPlayerManager.getInstance().getPlayerSession().streamData(new FileInputStream(subtitleFile), extension);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {
                        // onPostExecute runs on the main thread after doInBackground returns, so
                        // the media opens only once streaming has finished or failed.
                        MediaPlayerManager.getInstance().getPlayerSession().openMedia(context, currentUrl, "", 0,"");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean shouldUseCaptionFile(){
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

}
