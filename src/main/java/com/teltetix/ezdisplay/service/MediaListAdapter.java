/*
 * Turns a list of media items into list rows, each showing the item's position counted from 1, its
 * title, its description and a thumbnail. A row's child views are looked up once when the row is
 * inflated and kept in a holder stored as the row's tag, so recycled rows skip findViewById.
 * Thumbnails load from the item's image URI through the shared image loader and fall back to the
 * album icon if loading fails. Items without a URI show a placeholder drawable decoded once in the
 * constructor. The adapter keeps the caller's own list, and setItem writes into that list.
 */
package com.teltetix.ezdisplay.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;
import com.teltetix.media.item.MediaItem;

import app.util2.DrawableUtils;
import app.util2.ImageLoaderHolder;

import com.nostra13.universalimageloader.core.assist.FailReason;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MediaListAdapter extends BaseAdapter {
    /**
     * The caller's list, held by reference rather than copied, so getCount, getItem and getView
     * also see changes made to it elsewhere.
     */
    private ArrayList<MediaItem> items;
    private Context context;
    private BitmapDrawable placeholderDrawable;

    public MediaListAdapter(Context context, ArrayList<MediaItem> items) {
        this.items = items;
        this.context = context;
        loadPlaceholder(context);
    }

    /**
     * Decodes the album icon once into a drawable that every row without an image URI reuses.
     * Bitmap filtering and dithering are switched off on it.
     */
    private void loadPlaceholder(Context context) {
        Bitmap tmpBitmap = DrawableUtils.loadBitmap(context, R.drawable.ic_music_album);
        placeholderDrawable = new BitmapDrawable(context.getResources(), tmpBitmap);
        placeholderDrawable.setFilterBitmap(false);
        placeholderDrawable.setDither(false);
    }

    /**
     * Replaces the entry in place without calling notifyDataSetChanged. The index must be in
     * 0..size-1, or ArrayList throws IndexOutOfBoundsException.
     */
    public void setItem(MediaItem item, int index) {
        items.set(index, item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so an item's id changes whenever entries before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list view adds the returned row itself.
            convertView = inflater.inflate(R.layout.media_listitem, parent, false);

            holder = new ViewHolder();
            holder.numberText = (TextView) convertView.findViewById(R.id.list_item_number);
            holder.titleText = (TextView) convertView.findViewById(R.id.list_item_title);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.list_item_description);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.list_item_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MediaItem item = items.get(position);
        // Numbering starts at 1, so position 0 shows "1".
        holder.numberText.setText(Integer.toString(position + 1));
        String title = item.getTitle();
        holder.titleText.setText(title);
        holder.descriptionText.setText(item.getDescription());
        if (item.getImageUri() != null) {
            ImageLoaderHolder.getImageLoader(context).displayImage(item.getImageUri(), holder.thumbnail, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure, the album icon resource replaces whatever the loader left in the
                    // view.
                    if(view instanceof ImageView){
                        ImageView image = (ImageView) view;
                        image.setImageResource(R.drawable.ic_music_album);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            // Cancels any load still pending on this recycled ImageView, so an image meant for an
            // earlier row cannot arrive after the placeholder is set.
            ImageLoaderHolder.getImageLoader(context).cancelDisplayTask(holder.thumbnail);
            holder.thumbnail.setImageDrawable(placeholderDrawable);
        }

        return convertView;
    }

    /**
     * Cached child views of one inflated row, stored as that row's tag.
     */
    private class ViewHolder {
        public TextView titleText;
        public TextView descriptionText;
        public TextView numberText;
        public ImageView thumbnail;
    }
}
