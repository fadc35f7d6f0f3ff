/*
 * Wraps the MediaStore audio and playlist tables behind static calls. The two list queries run
 * asynchronously: the caller's AsyncQueryHandler gets the cursor in its completion callback. The
 * per-playlist reads and all writes run synchronously on the calling thread through the
 * ContentResolver. Playlists are addressed by _id, and a playlist's tracks live under the Members
 * URI for that id, each with its own play order.
 */
package com.teltetix.iezvu.music.helper;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.view.SubMenu;

import com.teltetix.ezcastpro.R;

/**
 * The MediaStore queries and changes behind the music lists: all tracks, the playlists, a
 * playlist's tracks, the "add to playlist" menu, and adding, creating and renaming playlists.
 */
public class PlaylistHelper {
    /**
     * This order fixes the cursor indexes, from _id at 0 to DATA at 5.
     */
    private static final String[] TRACK_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA};

    /** Every music track, by title: id, title, artist, album, duration, data. */
    public static void queryAllTracks(AsyncQueryHandler handler) {
        // The IS_MUSIC filter keeps only rows MediaStore flags as music. The query uses token 0
        // and no cookie.
        handler.startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
    }

    /** Every playlist, by name: _id and name. */
    public static void queryPlaylistItems(Context context, AsyncQueryHandler handler, Object cookie) {
        // The cookie reaches the handler's completion callback unchanged; context is not used.
        handler.startQuery(0, cookie, Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists._ID, Playlists.NAME},
                null, null, Playlists.NAME);
    }

    /** A playlist's tracks in play order: id, title, artist, album, data, duration. */
    public static Cursor getPlaylistTracks(Context context, long playlistId) {
        // The cursor is returned open, so the caller must close it. It can be null when the query
        // fails.
        return context.getContentResolver().query(Playlists.Members.getContentUri("external", playlistId),
                new String[]{Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                null, null, Playlists.Members.PLAY_ORDER);
    }

    /** Fills the submenu: "new playlist" (item 2), then one item 3 per playlist carrying its id and the track's. */
    public static void addToPlaylistMenu(Context context, SubMenu menu, int groupId, long trackId) {
        // Item id 2 marks "new playlist" and id 3 marks an existing playlist, so a selection
        // handler can tell the two apart and read both ids back from the item's intent.
        menu.add(groupId, 2, 0, R.string.new_playlist);
        Cursor c = context.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI,
                new String[]{Playlists._ID, Playlists.NAME}, null, null, Playlists.NAME);
        // Without a cursor, the menu keeps only the "new playlist" item.
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            Intent intent = new Intent();
            intent.putExtra("music.id.intentkey", trackId);
            intent.putExtra("playlist", c.getLong(0));
            menu.add(groupId, 3, 0, c.getString(1)).setIntent(intent);
        }
        c.close();
    }

    /** Appends the tracks to the end of the playlist. */
    public static void addToPlaylist(Context context, long[] trackIds, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri members = Playlists.Members.getContentUri("external", playlistId);
        // New rows start one past the highest existing play order, read from the first row of a
        // descending sort; an empty playlist keeps base 0. For example, orders 0, 1 and 4 give
        // base 5, so two added tracks get 5 and 6.
        int base = 0;
        Cursor c = resolver.query(members, new String[]{Playlists.Members.PLAY_ORDER}, null, null,
                Playlists.Members.PLAY_ORDER + " DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                base = c.getInt(0) + 1;
            }
            c.close();
        }
        ContentValues[] values = new ContentValues[trackIds.length];
        for (int i = 0; i < trackIds.length; i++) {
            values[i] = new ContentValues();
            values[i].put(Playlists.Members.PLAY_ORDER, base + i);
            values[i].put(Playlists.Members.AUDIO_ID, trackIds[i]);
        }
        // One bulk insert covers all tracks, and an empty array inserts nothing. Ids are not
        // checked against existing members, so a track can appear twice.
        resolver.bulkInsert(members, values);
    }

    /** A new empty playlist; null when the name is empty. */
    public static Uri createPlaylist(Context context, String name) {
        // Null, empty or whitespace-only names are rejected. The stored name is trimmed, so "  Mix
        // " is saved as "Mix".
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, name.trim());
        return context.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Returns true only when the update matched at least one row; an unknown id or a blank name
     * gives false.
     */
    public static boolean renamePlaylist(Context context, long playlistId, String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, name.trim());
        return context.getContentResolver().update(Playlists.EXTERNAL_CONTENT_URI, values,
                Playlists._ID + " = ?", new String[]{String.valueOf(playlistId)}) > 0;
    }

    /**
     * Returns an empty string, never null, when no playlist has the id or the query fails.
     */
    public static String getPlaylistName(Context context, long playlistId) {
        Cursor c = context.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists.NAME},
                Playlists._ID + " = ?", new String[]{String.valueOf(playlistId)}, null);
        String name = "";
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }
}
