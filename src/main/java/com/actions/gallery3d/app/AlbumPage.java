/*
 * Shows every image of one media set as a grid of square thumbnails and hands a tapped image, its
 * set and its position to the host. createView builds the grid and fills it through resume. resume
 * asks the set to reload and copies its entries only when the returned data version differs from
 * the one last shown, so the adapter and the click listener read the same list.
 */
package com.actions.gallery3d.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaEntry;
import com.actions.gallery3d.data.MediaSet;

import java.util.ArrayList;

import app.util2.ImageLoaderHolder;

/**
 * A gallery page: the photos of the set named by "media-path" as a grid of thumbnails. Tapping one
 * asks the host to open it, with its set and index.
 */
public class AlbumPage {
    public interface Host {
        DataManager getDataManager();

        void openPhoto(MediaEntry mediaEntry, MediaSet parent, int index);
    }

    private final Host host;
    private final MediaSet mediaSet;
    private final Adapter adapter = new Adapter();
    private ArrayList<MediaEntry> entries = new ArrayList<>();
    /**
     * Starts below any version the set can return, because a set counts versions up from zero and
     * its first reload already bumps the count, so the first resume always loads.
     */
    private long version = -1;

    public AlbumPage(Host host, Bundle data) {
        this.host = host;
        this.mediaSet = host.getDataManager().getMediaSet(data.getString("media-path"));
    }

    public View createView(Context context) {
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        // Column and cell size is 96 dp turned into pixels, for example 288 px at density 3.0;
        // AUTO_FIT then fits as many such columns as the width allows.
        int size = (int) (context.getResources().getDisplayMetrics().density * 96);
        grid.setColumnWidth(size);
        grid.setAdapter(adapter);
        // The grid position is also the index in the set, because entries is always read from
        // index 0.
        grid.setOnItemClickListener((parent, view, position, id) -> host.openPhoto(entries.get(position), mediaSet, position));
        resume();
        return grid;
    }

    /** Reads the set again when its data changed since the grid was filled. */
    public void resume() {
        // With no set for the path, entries stays empty and the grid shows nothing.
        if (mediaSet == null) {
            return;
        }
        long newVersion = mediaSet.reload();
        if (newVersion != version) {
            version = newVersion;
            entries = mediaSet.getMediaItems(0, mediaSet.getMediaItemCount());
            adapter.notifyDataSetChanged();
        }
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public MediaEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return entries.get(position).getPath().getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(parent.getContext());
                int size = (int) (parent.getResources().getDisplayMetrics().density * 96);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            ImageLoaderHolder.getImageLoader(parent.getContext()).displayImage(getItem(position).getContentUri().toString(), view);
            return view;
        }
    }
}
