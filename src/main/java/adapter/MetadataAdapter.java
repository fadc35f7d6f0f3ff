/*
 * Feeds a list view from the caller's list of Dropbox entries, which is held rather than copied.
 * Count and item come straight from that list, and the id is the position. Each row is either the
 * recycled view or a newly inflated one. Its icon depends on whether the entry is a folder, and
 * its text is the entry's name.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.teltetix.ezcastpro.R;

import java.util.List;

/** Rows of a Dropbox folder listing: a folder or file mark and the entry's name. */
public class MetadataAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Metadata> entries;

    public MetadataAdapter(Context context, List<Metadata> entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Metadata getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot and not the entry when the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it, since the list view adds rows itself.
        View v = convertView != null ? convertView : inflater.inflate(R.layout.layout_dropbox_item, parent, false);
        // Only FolderMetadata gets the folder icon below; every other kind of entry gets the video
        // icon.
        Metadata entry = entries.get(position);
        ((ImageView) v.findViewById(R.id.dropbox_item_icon)).setImageResource(
                entry instanceof FolderMetadata ? R.drawable.ic_videogrid_folder : R.drawable.ic_videogrid_video);
        ((TextView) v.findViewById(R.id.dropbox_item_name)).setText(entry.getName());
        return v;
    }
}
