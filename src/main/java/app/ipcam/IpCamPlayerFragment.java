/*
 * Plays one camera stream path through the shared MediaPlayerManager player. onCreate wraps the
 * path from the arguments in a playlist built by PlaylistJson and parsed with Gson. onCreateView
 * inflates the layout, hands the player the texture view and the playlist, registers for player
 * state and takes a partial wake lock. A player failure shows a dialog that pops the back stack,
 * and a configuration change refreshes the video size. onDestroy undoes this: it releases the wake
 * lock, unregisters, then stops and releases the player.
 */
package app.ipcam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.control.MediaPlayerManager;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.media.item.MediaItem;
import com.google.gson.Gson;

import source.MediaPlaylistListener;
import media.MediaPlaylist;
import playlist.PlaylistJson;

import java.util.ArrayList;

public class IpCamPlayerFragment extends Fragment implements MediaPlaylistListener, MediaPlayerApi.MediaPlayerStateListener {

    private MediaPlaylist playlist;
    private TextureView videoView;
    private View playStatusView;
    private ImageView playPauseButton;
    private PowerManager.WakeLock wakeLock;

    public IpCamPlayerFragment() {
    }

    /**
     * The path is stored in the arguments bundle under "path", where onCreate reads it. The
     * arguments are kept when the fragment is recreated through the no-argument constructor.
     */
    public IpCamPlayerFragment(String path) {
        Bundle args = new Bundle();
        args.putString("path", path);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The playlist is built from a one-element list holding only this path. The JSON is then
        // parsed by Gson into a MediaPlaylist, and this fragment is set as its listener.
        ArrayList<String> items = new ArrayList<>();
        items.add(getArguments().getString("path"));
        String jsonString = PlaylistJson.build(items, 0);
        playlist = new Gson().fromJson(jsonString, MediaPlaylist.class);
        playlist.setMediaPlayListListener(this);
    }

    /**
     * Creates and acquires a lock only when the field is null, so a second onCreateView call does
     * not create another lock. A partial wake lock keeps the CPU running while the screen may turn
     * off. It is taken with no timeout and stays held until releaseWakeLock runs.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) Application.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":onvif_ipcam");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Releases the lock only if it is still held, then clears the field so a later acquireWakeLock
     * creates a fresh one.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    private void initViews(View view) {
        videoView = (TextureView) view.findViewById(R.id.tv_surveillance_view);
        playStatusView = view.findViewById(R.id.tv_play_status);

        // Only the demo device shows the video here; others show the play status instead
        if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
            videoView.setVisibility(View.VISIBLE);
            playStatusView.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.GONE);
            playStatusView.setVisibility(View.VISIBLE);
        }

        // The texture view is handed to the shared player before playback starts, and the playlist
        // starts as soon as the views are built. onDestroy stops it.
        MediaPlayerManager.getInstance().getPlayer().setTextureView(videoView);

        MediaPlayerManager.getInstance().getPlayer().playPlaylist(getActivity(), playlist);

        playPauseButton = (ImageView) view.findViewById(R.id.iv_playpause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }




    /**
     * Skipped once the fragment is detached, since getActivity() would then be null. The dialog is
     * built through runOnUiThread, so it is created on the UI thread whichever thread reports the
     * failure. OK closes it and pops the back stack, leaving the player screen.
     */
    private void showConnectErrorDialog() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                            .setTitle(R.string.text_msg_title_unable_to_connect_ipcam)
                            .setMessage(R.string.text_msg_hint_unable_to_connect_ipcam)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
    }


    @Override
    public void notifyPlaybackStopped() {

    }

    @Override
    public void notifyItemChanged(MediaItem item, int totalItemsCount) {

    }

    @Override
    public void notifyPlaylistChanged() {

    }

    @Override
    public void onPlaylistLoaded(MediaPlaylist updatedPlaylist) {

    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayer) {

    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayer, MediaPlayerApi.Cause cause) {
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayer, final int errorCode, final String errorMessage) {
        // The error code and message are not used, so every failure gives the same dialog.
        showConnectErrorDialog();
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayer, long time) {

    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayer, long duration) {

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The size is updated once right away and once more after the next layout pass, when the
        // view has its new dimensions. The listener removes itself, so each configuration change
        // adds at most one extra update.
        final ViewTreeObserver observer = videoView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MediaPlayerManager.getInstance().getPlayer().updateVideoSize();
                observer.removeOnGlobalLayoutListener(this);
            }
        });
        MediaPlayerManager.getInstance().getPlayer().updateVideoSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ip_cam_surveillance, container, false);
        initViews(view);
        // Registered here and removed in onDestroy, so this fragment gets player failures only
        // while it exists.
        MediaPlayerManager.getInstance().getPlayer().addStateListener(this);
        acquireWakeLock();
        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The wake lock is released and this fragment unregisters before the shared player is
        // stopped and released. As a result, it is no longer a listener when stop runs.
        releaseWakeLock();
        MediaPlayerManager.getInstance().getPlayer().removeStateListener(this);
        MediaPlayerManager.getInstance().getPlayer().stop();
        MediaPlayerManager.getInstance().getPlayer().release();
    }
}
