/*
 * Shows one content page at a time in music_page above a single player panel fragment. The pages'
 * selection callbacks arrive here, so every play request goes to that one panel. Volume keys and
 * Back are offered to the panel before the default handling.
 */
package com.teltetix.iezvu.music.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.music.FragmentSelectionListener;
import com.teltetix.iezvu.music.MediaPlayerPanelFragment;
import com.teltetix.iezvu.music.PlaylistSelectionListener;
import com.teltetix.iezvu.music.playlist.PlayListFragment;
import com.teltetix.iezvu.music.tracklist.TrackListFragment;
import com.teltetix.media.item.MediaItem;

import java.util.ArrayList;

/**
 * The local music screen (MusicService): two pages, all tracks and the playlists, over the player
 * panel that plays on the receiver. A tapped track plays with the whole list; a tapped playlist
 * plays its tracks from the first.
 */
public class MusicPagerActivity extends Activity implements FragmentSelectionListener, PlaylistSelectionListener {
    private MediaPlayerPanelFragment panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_pager_activity);
        DeviceInfo device = getIntent().getParcelableExtra("com.teltetix.BaseEZCastActivity.device_info");
        // After recreation the fragment manager has already restored the panel, so it is looked up
        // first. It is built only on a fresh start, with the device from the intent. The tracks
        // page is added in the same transaction, so both appear together.
        panel = (MediaPlayerPanelFragment) getFragmentManager().findFragmentById(R.id.music_player_panel);
        if (panel == null) {
            panel = new MediaPlayerPanelFragment();
            Bundle args = new Bundle();
            args.putParcelable(MediaPlayerPanelFragment.KEY_DISPLAY_DEVICE, device);
            panel.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(R.id.music_player_panel, panel)
                    .add(R.id.music_page, new TrackListFragment())
                    .commit();
        }
        // Each tap builds a fresh page fragment and replaces whatever is shown, even when that tab
        // is already showing.
        findViewById(R.id.music_tab_tracks).setOnClickListener(v -> showPage(new TrackListFragment()));
        findViewById(R.id.music_tab_playlists).setOnClickListener(v -> showPage(new PlayListFragment()));
    }

    private void showPage(Fragment page) {
        getFragmentManager().beginTransaction().replace(R.id.music_page, page).commit();
    }

    @Override
    public void onItemsSelected(ArrayList<MediaItem> playlist, int selectedIndex) {
        panel.updatePlaylist(playlist, selectedIndex, true);
    }

    @Override
    public void onPlaylistRequested(Fragment fragmentToLoad, ArrayList<MediaItem> playlist, Bundle extras) {
        // An empty playlist starts nothing. fragmentToLoad and extras are not used here.
        if (!playlist.isEmpty()) {
            panel.updatePlaylist(playlist, 0, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The panel gets the key first; only when it returns false does the default key handling
        // run.
        return panel.handleVolumeKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (!panel.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
