/*
 * Shows a music playback panel that controls a bound MediaPlayListService and casts to a display
 * device passed in the arguments. onResume starts and binds the service. Once it connects, the
 * fragment registers itself as a listener, builds and connects a DisplayApi, and reconciles its
 * local playlist with the service's. Player and playlist callbacks update the play/pause icon and
 * title on the main thread, then are forwarded to the hosting activity if it implements the
 * matching interface. onPause unbinds and drops the display connection, while the playlist and
 * index survive recreation through saved instance state.
 */
package com.teltetix.iezvu.music;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.iezvu.media.MediaPlayListService;
import com.teltetix.media.item.MediaItem;

import media.MediaPlaylist;

import app.cast.playback.PlaylistMediaPlayer;

import java.util.ArrayList;

import app.analytics.Analytics;

import source.MediaPlaylistListener;

public class MediaPlayerPanelFragment extends Fragment implements BackPressHandler, MediaPlayerApi.MediaPlayerStateListener, MediaPlaylistListener {
    private static final String SAVED_INSTANCE_STATE_LIST_BUNDLE_KEY = "musicmediaplayer.SAVED_INSTANCE_STATE_LIST_BUNDLE_KEY";
    private static final String SAVED_INSTANCE_STATE_CURRENT_ITEM_BUNDLE_KEY = "musicmediaplayer.SAVED_INSTANCE_STATE_CURRENT_ITEM_BUNDLE_KEY";

    /** key of DeviceInfo info in bundle **/
    public static final String KEY_DISPLAY_DEVICE = "musicmediaplayer.device_info";

    /** Reference to the service */
    protected MediaPlayListService playListService;
    /**
     * True only between a service connection and the next unbind or disconnect; together with a
     * non-null service it gates every service call.
     */
    private boolean serviceBound;
    /**
     * Built lazily by connectToDisplay and set back to null whenever it is disconnected, so the
     * next connectToDisplay call builds a fresh one.
     */
    private DisplayApi displayApi;
    /**
     * Local copy used while no service is bound; it is restored from saved state and pushed to the
     * service if the service's own list is empty.
     */
    private ArrayList<MediaItem> playList = new ArrayList<MediaItem>();
    /**
     * -1 means no item has been chosen yet.
     */
    private int currentIndex = -1;
    protected TextView titleView;
    /** buttons **/
    protected ImageButton nextButton, playPauseButton, previousButton;

    public interface OnRootClickListener {
        public void onRootClicked(View v);
    }

    /**
     * Each of these three is set in onAttach only if the activity implements the matching
     * interface; otherwise it stays null and forwarding is skipped.
     */
    private OnRootClickListener rootClickListener;
    private MediaPlayerApi.MediaPlayerStateListener stateListener;
    private MediaPlaylistListener activityListener;
    /**
     * Posting to this handler makes view updates run on the main thread, whatever thread a player
     * callback arrives on.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when updatePlaylist asks for a transfer before the service is bound;
     * onPlayServiceConnected consumes it and starts the stored index.
     */
    private boolean pendingPlayback = false;

    /**
     * Does nothing if a display is already connected or the service is not yet known, and returns
     * early if the arguments carry no DeviceInfo under KEY_DISPLAY_DEVICE.
     */
    private void connectToDisplay() {
        if (displayApi == null && null != playListService) {
            DeviceInfo displayDevice = null;
            Bundle arguments = getArguments();
            displayDevice = arguments.getParcelable(KEY_DISPLAY_DEVICE);

            if (null == displayDevice) return;
            // The display API and the PlaylistMediaPlayer share this manager, so a failure on
            // either drops the display and stops the service.
            ConnectionManager connectionManager = new ConnectionManager() {
                @Override
                public void onConnectionFailed(Api api, final Exception exception) {
                    if (displayApi != null) {
                        displayApi.disconnect();
                        displayApi = null;
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exception.printStackTrace();
                            playListService.stop();
                        }
                    });
                }
            };

            // A remote stop request only stops the service, while a remote disconnect also
            // releases the service and finishes the hosting activity.
            DisplayApiBuilder builder = new DisplayApiBuilder(EzCastSdk.getSharedSdk(), displayDevice);
            displayApi = (DisplayApi) builder
                    .setDisplayListener(new DisplayApi.DisplayListener() {
                        @Override
                        public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {

                        }

                        @Override
                        public void positionDidChange(DisplayApi displayApi, int i, int i1) {

                        }

                        @Override
                        public void remoteRequestToStartDisplaying(DisplayApi displayApi, int i, int i1) {

                        }

                        @Override
                        public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
                            playListService.stop();
                        }

                        @Override
                        public void remoteRequestToDisconnect(DisplayApi displayApi) {
                            if (MediaPlayerPanelFragment.this.displayApi != null) {
                                MediaPlayerPanelFragment.this.displayApi.disconnect();
                                MediaPlayerPanelFragment.this.displayApi = null;
                            }

                            stopPlayback();
                            getActivity().finish();
                        }
                    })
                      .setConnectionManager(connectionManager)
                      .build();
            if (displayApi != null) {
                displayApi.connect();
            }

            // Only installs a new PlaylistMediaPlayer when the service has no player of that type,
            // so an existing player is kept across rebinds.
            if (playListService.getPlayer() == null || !(playListService.getPlayer() instanceof PlaylistMediaPlayer)) {
                PlaylistMediaPlayer mediaPlayerApi = new PlaylistMediaPlayer(getActivity(), displayDevice, connectionManager);
                playListService.setPlayer(mediaPlayerApi);
            }
        }
    }

    private void showNoTitle() {
        titleView.setText("No Title");
    }

    @Override
    public void notifyPlaylistChanged() {
        // Playlist notifications that arrive while the fragment is not added are dropped instead
        // of reaching the activity.
        if(!isAdded()) return;
        if(activityListener != null) activityListener.notifyPlaylistChanged();
    }

    public int getCurrentIndex() {
        if(serviceBound)
            return playListService.getCurrentIndex();
        else
            return currentIndex;
    }

    public ArrayList<MediaItem> getPlayList() {
        // When bound, the local copy is refreshed from the service so it stays current for saving
        // state.
        if(serviceBound)
            playList = playListService.getPlayList();
        return playList;
    }

    /**
     * Both volume keys are reported as handled even when the service is not ready, so they never
     * fall through to the system volume; any other key returns false.
     */
    public boolean handleVolumeKey(int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            if (isServiceReady()) {
                playListService.decreaseVolume();
                Analytics.sendEvent("music", "volume_down", getClass().toString());
            }
            return true;
        }
        else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            if (isServiceReady()) {
                playListService.increaseVolume();
                Analytics.sendEvent("music", "volume_up", getClass().toString());
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    protected void onRootViewClicked(View v) {
        if (rootClickListener != null)
            rootClickListener.onRootClicked(v);
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            onPlayServiceConnected(className, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // playListService stays non-null here, but clearing serviceBound makes isServiceReady
            // return false.
            playListService.removeStateListener(MediaPlayerPanelFragment.this);
            playListService.removePlayListListener(MediaPlayerPanelFragment.this);
            serviceBound = false;
        }
    };

    protected void onPlayServiceConnected(ComponentName className,
                                          IBinder service) {
        // connectToDisplay needs playListService to be set, which is why it runs right after this
        // assignment.
        MediaPlayListService.LocalBinder binder = (MediaPlayListService.LocalBinder) service;
        playListService = binder.getService();

        connectToDisplay();

        serviceBound = true;
        playListService.addPlayListListener(this);
        playListService.addStateListener(this);
        ArrayList<MediaItem> list = playListService.getPlayList();
        // A non-empty service list wins. For example, after recreation with five saved items and
        // an empty service, the service receives those five items instead.
        if(null != list && !list.isEmpty()) {
            playList = list;
            notifyPlaylistChanged();
            updateTitle();
        } else
            playListService.setPlayList(playList);

        // Replays a transfer that updatePlaylist requested before the service was bound.
        if(pendingPlayback) {
            pendingPlayback = false;
            playItemAt(currentIndex);
            updateTitle();
        }
        // Brings the icon in line with the player's current state, because no start or stop
        // callback may fire for playback that was already running.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(null != playPauseButton && isServiceReady()) {
                    if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                        playPauseButton.setImageResource(getPlayDrawableRes());
                    } else {
                        playPauseButton.setImageResource(getPauseDrawableRes());
                    }
                }
            }
        });

    }

    public void playItemAt(int index) {
        // The index is stored even while unbound, so a later pending playback or saved state can
        // use it.
        currentIndex = index;
        if(serviceBound) {
            playListService.playItemAt(index);
            updateTitle();
        }
    }

    @Override
    public void mediaPlayerDidStart(final MediaPlayerApi m) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(playPauseButton != null) {
                    if (m.getState() == MediaPlayerApi.State.PLAYING) {
                        playPauseButton.setImageResource(getPlayDrawableRes());
                    } else {
                        playPauseButton.setImageResource(getPauseDrawableRes());
                    }
                }
            }
        });
        if(stateListener!= null) {
            stateListener.mediaPlayerDidStart(m);
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi m, MediaPlayerApi.Cause cause) {
        // A null player stopped remotely only resets the title and is not forwarded to the
        // activity.
        if(null ==  m && cause == MediaPlayerApi.Cause.REMOTE) {
            showNoTitle();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (playPauseButton != null) {
                        playPauseButton.setImageResource(getPauseDrawableRes());
                    }
                }
            });
            if (stateListener != null) {
                stateListener.mediaPlayerDidStop(m, cause);
            }
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi m, long duration) {
        if(stateListener!= null) {
            stateListener.mediaPlayerDurationIsReady(m, duration);
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi m, long time) {
        if(stateListener!= null) {
            stateListener.mediaPlayerTimeDidChange(m, time);
        }
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi m, int extra, String errorMsg) {
        if(stateListener!= null) {
            stateListener.mediaPlayerDidFailed(m, extra, errorMsg);
        }
    }

    /**
     * Stops and releases the player, unbinds, then stops the service so it no longer runs on its
     * own. Unlike onPause, this ends playback.
     */
    public void stopPlayback() {
        if(isServiceReady()) {
            playListService.stop();
            playListService.releasePlayer(null);
        }
        if(serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
        Intent intent = new Intent(getActivity(), MediaPlayListService.class);
        getActivity().stopService(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof OnRootClickListener)
            rootClickListener = (OnRootClickListener)activity;
        // The activity can implement any combination of these interfaces, and each one is wired up
        // independently.
        if(activity instanceof MediaPlayerApi.MediaPlayerStateListener)
            stateListener = (MediaPlayerApi.MediaPlayerStateListener)activity;
        if(activity instanceof MediaPlaylistListener)
            activityListener = (MediaPlaylistListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the list and index written by onSaveInstanceState, before any service binding
        // happens.
        if (null != savedInstanceState) {
            playList = savedInstanceState.getParcelableArrayList(SAVED_INSTANCE_STATE_LIST_BUNDLE_KEY);
            currentIndex = savedInstanceState.getInt(SAVED_INSTANCE_STATE_CURRENT_ITEM_BUNDLE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // The layout must contain all the view ids looked up below, because each result is
        // dereferenced without a null check.
        View v = inflater.inflate(getLayoutResId(), root, false);
        v.findViewById(R.id.media_player_panel_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRootViewClicked(v);
            }
        });
        titleView = (TextView) v.findViewById(R.id.media_title);

        playPauseButton = (ImageButton) v.findViewById(R.id.button_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause and resume swap the icon only when the service reports success. A stopped
                // player restarts from index 0, not from the current index, and any other state is
                // ignored.
                if (isServiceReady()) {
                    if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                        if (playListService.pause())
                            playPauseButton.setImageResource(getPauseDrawableRes());
                    } else if (playListService.getState() == MediaPlayerApi.State.PAUSED) {
                        if (playListService.resume())
                            playPauseButton.setImageResource(getPlayDrawableRes());
                    } else if (playListService.getState() == MediaPlayerApi.State.STOPPED) {
                        playListService.playItemAt(0);
                    }
                }
            }
        });

        nextButton = (ImageButton) v.findViewById(R.id.media_streaming_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceReady())
                    playListService.playNext();
                // The analytics event is sent even when the service is not ready and nothing
                // plays.
                Analytics.sendEvent("music", "next", getClass().toString());
            }
        });
        previousButton = (ImageButton) v.findViewById(R.id.media_streaming_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceReady())
                    playListService.playPrevious();
                Analytics.sendEvent("music", "previous", getClass().toString());
            }
        });

        View volumeDownButton = v.findViewById(R.id.button_volume_down);
        volumeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceReady())
                    playListService.decreaseVolume();
            }
        });

        View volumeUpButton = v.findViewById(R.id.button_volume_up);
        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceReady())
                    playListService.increaseVolume();
            }
        });

        return decorateView(v);
    }

    /**
     * Subclasses can override this and the next three hooks to change the layout, the icons or the
     * inflated view.
     */
    protected int getLayoutResId() {
        return R.layout.media_player_panel;
    }

    protected int getPlayDrawableRes() {
        return R.drawable.ic_media_pannel_play;
    }

    protected int getPauseDrawableRes() {
        return R.drawable.ic_media_pannel_pause;
    }

    protected View decorateView(View v) {
        return v;
    }

    @Override
    public void notifyItemChanged(final MediaItem item, int index) {
        // updateTitle reads the index from the service, so updating currentIndex afterwards does
        // not affect the title shown.
        updateTitle();
        currentIndex = index;
    }

    @Override
    public void onPlaylistLoaded(MediaPlaylist item) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the binding is released here. The service was also started with startService, so
        // playback can continue after the panel goes away.
        if(serviceBound){
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
        if(displayApi != null) {
            displayApi.disconnect();
            displayApi = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the service as well as binding it lets it outlive the binding that onPause
        // releases.
        Intent intent = new Intent(getActivity(), MediaPlayListService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { 
        ArrayList<MediaItem> list = playList;
        int item = currentIndex;

        // When bound, the service's list is saved, but the index always comes from the fragment's
        // own currentIndex.
        if(serviceBound) {
            if(playListService.getPlayList() != null) {
                list = playListService.getPlayList();
                item = currentIndex;
            }
        }
        outState.putParcelableArrayList(SAVED_INSTANCE_STATE_LIST_BUNDLE_KEY, list);
        outState.putInt(SAVED_INSTANCE_STATE_CURRENT_ITEM_BUNDLE_KEY, item);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void notifyPlaybackStopped() {
        if(activityListener != null) activityListener.notifyPlaybackStopped();
    }

    public boolean isServiceReady() {
        return playListService!= null && serviceBound;
    }

    /**
     * Without a transfer, this only stores the list and index. If a transfer is requested while
     * unbound, pendingPlayback stays true so the connection callback starts playback later.
     */
    public void updatePlaylist(ArrayList<MediaItem> playList, int currentIndex, boolean transferring) {
        this.playList = playList;
        this.currentIndex = currentIndex;
        pendingPlayback = transferring;

        if(serviceBound) {
            if (transferring) {
                // If the service has lost its player, the display is rebuilt so connectToDisplay
                // can install a new PlaylistMediaPlayer before playing.
                if(playListService.getPlayer() == null) {
                    if(displayApi != null) {
                        displayApi.disconnect();
                    }
                    displayApi = null;
                    connectToDisplay();
                }
                playListService.setPlayList(this.playList);
                pendingPlayback = false;
                playItemAt(currentIndex);
                updateTitle();
            }
        }
    }

    protected void updateTitle() {
        // Uses the service's current index to pick the title, and does nothing while unbound or
        // while the service list is empty.
        if(serviceBound && playListService.getPlayList().size() != 0) {
            ArrayList<MediaItem> list = playListService.getPlayList();
            int currentIndex = playListService.getCurrentIndex();          
            titleView.setText(list.get(currentIndex).getTitle());
        }
    }
}
