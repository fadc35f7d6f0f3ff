/*
 * Lists every track returned by PlaylistHelper.queryAllTracks and lets the user pick a track or
 * add it to a playlist. attachContext fills a MusicItemListAdapter asynchronously when the
 * fragment attaches. A tap hands the full loaded list and the tapped position to the activity,
 * held as PlaylistSelectionListener. A long press builds an add-to-playlist submenu through
 * PlaylistHelper, and its entries return to onContextItemSelected under group 954.
 */
package com.teltetix.iezvu.music.tracklist;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.music.PlaylistSelectionListener;
import com.teltetix.iezvu.music.RefreshListFragment;
import com.teltetix.iezvu.music.helper.PlaylistHelper;
import com.teltetix.iezvu.music.activity.CreatePlaylist;
import com.teltetix.iezvu.music.musicitemlist.MusicItemListAdapter;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.MusicMediaItem;

import java.util.ArrayList;

public class TrackListFragment extends RefreshListFragment
{
    private static final String projection[] = new String[]{
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST
    };
    private static final int itemViewIds[] = new int[] { R.id.list_item_title,
    	R.id.list_item_description };

    private PlaylistSelectionListener trackListener;
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
    	// The listener receives every loaded item plus the index; tapping the third row passes
    	// position 2.
    	ArrayList<MediaItem> items = ((MusicItemListAdapter)getListAdapter()).getItems();
    	trackListener.onItemsSelected(items, position);
    }

    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    	attachContext(activity);
        // The cast throws ClassCastException if the activity does not implement
        // PlaylistSelectionListener.
        trackListener = (PlaylistSelectionListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MusicMediaItem item = (MusicMediaItem)getListView().getItemAtPosition(info.position);
        
        // The submenu and the entries that PlaylistHelper adds share group 954, which is the group
        // onContextItemSelected checks.
        SubMenu sub = menu.addSubMenu(954, 1, 0, R.string.add_to_playlist);
		PlaylistHelper.addToPlaylistMenu(getActivity(), sub, 954, item.mediaId);
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() == 954) {
			
			switch (item.getItemId()) {
			// Id 2 opens CreatePlaylist; id 3 adds the track to an existing playlist.
			case 2:
				Intent intent = new Intent();
				intent.setClass(getActivity(), CreatePlaylist.class);
				startActivityForResult(intent, 2);
				return true;

			case 3:
				// A one-element array is used because the helper takes a batch of track ids.
				long[] ids = new long[1];
				// Both ids come from the menu item's own intent, defaulting to 0 when an extra is
				// absent.
				ids[0] = item.getIntent().getLongExtra("music.id.intentkey", 0);
				long playlist = item.getIntent().getLongExtra("playlist", 0);
				PlaylistHelper.addToPlaylist(getActivity(), ids, playlist);
				return true;

			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
    
    
    /* (non-Javadoc)
     * @see com.teltetix.iezvu.music.RefreshListFragment#attachContext(android.content.Context)
     */
    @Override
    public void attachContext(final Context context)
    {
    	PlaylistHelper.queryAllTracks(new AsyncQueryHandler(context.getContentResolver())
		{
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor)
			{
				ArrayList<MediaItem> items = new ArrayList<MediaItem>();
				int pos = 0;
				// A null cursor skips the loop, so an empty adapter is set.
				while (cursor != null && cursor.moveToNext()) {
					// The columns are read by fixed position (0 id, 1 title, 2 artist, 3 album, 4
					// duration, 5 data), so they must follow queryAllTracks' order, which differs
					// from the playlist track order.
					long id = cursor.getLong(0);
					String title = cursor.getString(1);
					String artist = cursor.getString(2);
					String album = cursor.getString(3);
					long duration = cursor.getLong(4);
					String data = cursor.getString(5);
					MusicMediaItem item = new MusicMediaItem(Integer.toString(pos), id, title, album, data, duration, -1, artist);
					items.add(item);
					pos++;
				}
				if (cursor != null) cursor.close();

				MusicItemListAdapter adapter = new MusicItemListAdapter(context, items);
				setListAdapter(adapter);
				if (getListView() != null) getListView().deferNotifyDataSetChanged();
			}
		});
    }
}
