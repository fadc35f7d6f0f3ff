/*
 * Uses the same dialog layout as the create screen, prefilled with the current name of the
 * playlist whose id is in the "rename" extra. Save writes the trimmed new name.
 */
package com.teltetix.iezvu.music.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.music.helper.PlaylistHelper;

/** Renames the playlist whose id is in the "rename" extra; RESULT_OK when renamed. */
public class RenamePlaylist extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_name_dialog);
        setTitle(R.string.rename_playlist_menu);
        // A missing extra gives -1. When no playlist has that id, the field starts empty and
        // renamePlaylist updates no row, so the result is RESULT_CANCELED.
        final long playlistId = getIntent().getLongExtra("rename", -1);
        final EditText name = findViewById(R.id.playlist_name);
        name.setText(PlaylistHelper.getPlaylistName(this, playlistId));
        findViewById(R.id.playlist_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.playlist_save).setOnClickListener(v -> {
            setResult(PlaylistHelper.renamePlaylist(this, playlistId, name.getText().toString()) ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
    }
}
