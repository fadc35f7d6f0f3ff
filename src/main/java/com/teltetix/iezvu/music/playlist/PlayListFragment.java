/*
 * Shows the device's audio playlists as a list and hands the tracks of a tapped playlist to the
 * hosting activity. attachContext loads the playlist rows asynchronously; it runs on attach, after
 * a delete and after the rename activity returns, so the list follows the media store. A tap turns
 * the playlist's track cursor into media items and passes them, with the playlist id in a bundle,
 * to the activity cast to FragmentSelectionListener in onAttach. A long press offers delete and
 * rename through a context menu.
 */
package com.teltetix.iezvu.music.playlist;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.music.FragmentSelectionListener;
import com.teltetix.iezvu.music.RefreshListFragment;
import com.teltetix.iezvu.music.helper.PlaylistHelper;
import com.teltetix.iezvu.music.activity.RenamePlaylist;
import com.teltetix.iezvu.music.musicitemlist.MusicItemListAdapter;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.MusicMediaItem;

import java.util.ArrayList;

public class PlayListFragment extends RefreshListFragment
{
    private FragmentSelectionListener playlistListener;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		return root;
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
		// The title shown in a toast is read from the row's view, while the playlist id comes from
		// the adapter item at the same position.
		String playlistName = ((TextView) v .findViewById(R.id.list_item_title)).getText().toString();
		Toast.makeText(getActivity(), playlistName, Toast.LENGTH_LONG).show();
		MusicMediaItem item = (MusicMediaItem)getListAdapter().getItem(position);

		Cursor trackCursor = PlaylistHelper.getPlaylistTracks(getActivity(),item.mediaId);
		ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();
		// Columns are read by fixed position (0 id, 1 title, 2 artist, 3 album, 4 data, 5
		// duration), so this relies on the column order of PlaylistHelper.getPlaylistTracks.
		if (trackCursor != null && trackCursor.moveToFirst()) {
			// The running index becomes each track's string key: the first track gets "0", the
			// second "1".
			int idx = 0;
			do {
				long trackId = trackCursor.getLong(0);
				String trackTitle = trackCursor.getString(1);
				String trackArtist = trackCursor.getString(2);
				String trackAlbum = trackCursor.getString(3);
				String trackData = trackCursor.getString(4);
				long trackDuration = trackCursor.getLong(5);
				MusicMediaItem track = new MusicMediaItem(Integer.toString(idx), trackId, trackTitle, trackAlbum, trackData, trackDuration, -1, trackArtist);
				idx++;
				tracks.add(track);
			} while (trackCursor.moveToNext());
		}
		// A null or empty cursor still reaches the listener, with an empty track list.
		if (trackCursor != null) trackCursor.close();
		Bundle bundle = new Bundle();
		// The receiver of onPlaylistRequested reads the playlist id back under this exact key.
		bundle.putLong("com.teltetix.iezvu.music.playlist.onlistchoose.id_bundle_key", item.mediaId);
		playlistListener.onPlaylistRequested(this, tracks, bundle);
    }


    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    	attachContext(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // FragmentSelectionListener.
        playlistListener = (FragmentSelectionListener) activity;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Registering the fragment makes a long press on a row call onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MediaItem item = (MediaItem)getListView().getItemAtPosition(info.position);
        // Group 956 marks these entries so that onContextItemSelected can tell them apart; item
        // ids 4 and 5 pick delete or rename.
        menu.add(956, 4, 0, R.string.delete_playlist_menu);
        menu.add(956, 5, 0, R.string.rename_playlist_menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items from other groups fall through to the superclass.
        if (item.getGroupId() == 956) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            MusicMediaItem mediaItem = (MusicMediaItem)getListView().getItemAtPosition(info.position);
            
            switch (item.getItemId()) {
                case 4:
                	// For a mediaId of 12, the URI is the external playlists URI with /12
                	// appended, which addresses that single playlist row.
                	Uri mUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mediaItem.mediaId);
                	getActivity().getContentResolver().delete(mUri, null, null);
					Toast.makeText(getActivity(), R.string.playlist_deleted_message, Toast.LENGTH_SHORT).show();
					// Re-querying removes the deleted row from the list.
					attachContext(getActivity());
                    break;

                case 5:
                	Intent intent = new Intent();
                	intent.setClass(getActivity(), RenamePlaylist.class);
                	intent.putExtra("rename", mediaItem.mediaId);
                	// Request code 5 is the value that onActivityResult checks.
                	startActivityForResult(intent, 5);
                    break;
    
                default:
                    break;
            }
            return true;
        }
    
        return super.onContextItemSelected(item);
    }
    
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The reload happens whatever the resultCode, so a cancelled rename also re-queries.
        if (requestCode == 5)
        	attachContext(getActivity());
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /*
     * (non-Javadoc)
     * @see com.teltetix.iezvu.music.RefreshListFragment#attachContext(android.content.Context)
     */
    @Override
    public void attachContext(final Context context)
    {
    	// onQueryComplete runs on the thread that created this handler and replaces the whole
    	// adapter with each result.
    	PlaylistHelper.queryPlaylistItems(context, new AsyncQueryHandler(context.getContentResolver())
		{
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor)
			{
				// A null cursor replaces any old rows with an empty list.
				if (cursor == null) {
					setListAdapter(new MusicItemListAdapter(context, new ArrayList<MediaItem>()));
					return;
				}
				// The columns are looked up by name, and getColumnIndexOrThrow throws
				// IllegalArgumentException if either one is absent.
				int idx = cursor.getColumnIndexOrThrow(Playlists._ID);
				int nameIdx = cursor.getColumnIndexOrThrow(Playlists.NAME);
				ArrayList<MediaItem> items = new ArrayList<MediaItem>();
				int pos = 0;
				while (cursor.moveToNext()) {
					String name = cursor.getString(nameIdx);
					long id = cursor.getLong(idx);
					// A playlist row has only an id and a name, so the remaining fields are filled
					// with empty strings or -1.
					MusicMediaItem item = new MusicMediaItem(Integer.toString(pos), id, name, "", "", -1, -1, "");
					items.add(item);
					pos++;
				}
				if (cursor != null) cursor.close();

				MusicItemListAdapter adapter = new MusicItemListAdapter(context, items);
				setListAdapter(adapter);
				getListView().deferNotifyDataSetChanged();
            }
		}, null);
    }
}
