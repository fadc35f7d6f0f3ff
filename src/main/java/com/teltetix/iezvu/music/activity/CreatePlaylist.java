/*
 * Shows the shared name dialog and turns a Save tap into a playlist insert through PlaylistHelper.
 * The caller learns the outcome only from the result code.
 */
package com.teltetix.iezvu.music.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.music.helper.PlaylistHelper;

/** Asks for a name and creates an empty playlist with it; RESULT_OK when one was made. */
public class CreatePlaylist extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_name_dialog);
        setTitle(R.string.new_playlist);
        final EditText name = findViewById(R.id.playlist_name);
        findViewById(R.id.playlist_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.playlist_save).setOnClickListener(v -> {
            // A blank or whitespace-only name makes createPlaylist return null, so the screen
            // closes with RESULT_CANCELED. An insert that returns null does the same.
            setResult(PlaylistHelper.createPlaylist(this, name.getText().toString()) != null ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
    }
}
