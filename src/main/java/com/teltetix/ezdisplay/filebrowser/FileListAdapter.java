/*
 * Shows a directory listing as name-plus-icon rows, sorted by name, with an optional extra first
 * row for going to the parent folder. When that row is on, every position is shifted by one, and
 * getCount, getFile, getItemViewType and getView all apply the same offset. Each file row's icon
 * comes from an optional IconProvider first, and from extension and MIME-type checks when the
 * provider gives none. notifyDataSetChanged sorts the list before observers hear of the change.
 */
package com.teltetix.ezdisplay.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;
import app.auth.MimeTypes;
import media.format.MediaTypes;
import app.util2.AppRestarter;

import java.io.File;
import java.util.Comparator;

public class FileListAdapter extends ArrayAdapter<File>{
    /**
     * When true, position 0 is the parent row and file positions are offset by one.
     */
    private boolean showParent;
    /**
     * Orders files by name ignoring case, so "b.txt" comes before "C.txt".
     */
    private static final Comparator<File> NAME_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };
    /**
     * Id of the TextView that shows the file name. It is also passed to ArrayAdapter as its text
     * view id.
     */
    private final int parentLabelResId;
    private IconProvider iconProvider;

    /**
     * Routed through getFile so that callers asking for an item at a list position get the shifted
     * file, or null for the parent row.
     */
    @Override
    public File getItem(int position) {
        return getFile(position);
    }

    /**
     * Supplies a custom icon for a file row; returning null keeps the built-in icon choice.
     */
    public interface IconProvider {
        Drawable getIcon(FileListAdapter adapter, File file);
    }

    public FileListAdapter(Context context, int resource, int parentLabelResId) {
        super(context, resource, parentLabelResId);
        this.parentLabelResId = parentLabelResId;
    }

    /**
     * Two view types keep the parent row and the file rows in separate recycling pools. A file
     * row's convertView therefore always carries a ViewHolder tag.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public int getCount() {
        // Example: with showParent on and 3 files the count is 4, made of the parent row plus the
        // 3 files.
        return showParent ? super.getCount() + 1 : super.getCount();
    }

    /**
     * Maps a list position to a file, or to null for the parent row. With showParent on, position
     * 2 returns the file at index 1.
     */
    public File getFile(int position) {
        if (showParent)
            return position == 0 ? null : super.getItem(position-1);
        else
            return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (showParent) {
            return position == 0 ? 1 : 0;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent row reuses its recycled view as is, because its layout has no per-row data.
        if (showParent && position == 0) {
            LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = convertView;
            if (v == null) {
                v = vi.inflate(R.layout.go_to_parent_list_item, parent, false);
            }
            return v;
        } else {
            // The super call binds the row and the text view; the name is then overwritten with
            // the plain file name.
            View view = super.getView(position, convertView, parent);
            ViewHolder viewHolder;
            // A recycled view already holds its ViewHolder, so lookups only happen when a new view
            // is inflated.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) view.findViewById(parentLabelResId);
                viewHolder.icon = (ImageView) view.findViewById(R.id.imageView1);
                view.setTag(viewHolder);
            }
            File file = getFile(position);
            viewHolder.name.setText(file.getName());
            // A provider's drawable wins; if there is no provider or it returns null, the icon is
            // resolved from the file type.
            Drawable drawable = iconProvider != null ? iconProvider.getIcon(this, file) : null;
            if (drawable != null) {
                viewHolder.icon.setImageDrawable(drawable);
            } else {
                viewHolder.icon.setImageResource(getIconResource(file));
            }
            return view;
        }
    }

    private static String getMimeType(File file) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppRestarter.getFileExtension(file.getAbsolutePath()));
    }

    public void setShowParent(boolean showParent) {
        this.showParent = showParent;
    }

    /**
     * Checks in order: directory, video extension, then the MIME type from the extension (PDF,
     * image, Word, Excel, PowerPoint, any "video" type). A file whose extension maps to no MIME
     * type gets the generic file icon.
     */
    private static int getIconResource(File file) {
        int resource;
        if (file.isDirectory()) {
            resource = R.drawable.ic_folder;
        } else {
            if (MediaTypes.isVideo(AppRestarter.getFileExtension(file.getAbsolutePath()))) {
                resource = R.drawable.ic_video_file;
            } else {
                String mimeType = FileListAdapter.getMimeType(file);
                if (mimeType != null) {
                    if ("application/pdf".equals(mimeType)) {
                        resource =  R.drawable.ic_pdf;
                    } else if (MimeTypes.isImage(mimeType)) {
                        resource =  R.drawable.ic_image_file;
                    } else if (MimeTypes.isWord(mimeType)) {
                        resource =  R.drawable.ic_word;
                    } else if (MimeTypes.isExcel(mimeType)) {
                        resource = R.drawable.ic_excel;
                    } else if (MimeTypes.isPowerPoint(mimeType)) {
                        resource = R.drawable.ic_powerpoint;
                    } else {
                        if (mimeType.startsWith("video")) {
                            resource = R.drawable.ic_video_file;
                        } else {
                            resource = R.drawable.ic_file;
                        }
                    }
                } else {
                    resource = R.drawable.ic_file;
                }            }
        }
        return resource;
    }

    private class ViewHolder {
        public TextView name;
        public ImageView icon;
    }

    @Override
    public void notifyDataSetChanged() {
        // Notifications are turned off so that sort does not call back into this override. The
        // full notification then goes out once, after the sort.
        setNotifyOnChange(false);
        // Sort before telling observers
        sort(NAME_COMPARATOR);
        setNotifyOnChange(true);
        // Tell observers to update dataset
        super.notifyDataSetChanged();
    }

    /**
     * A null provider brings back the built-in icon choice for every row.
     */
    public void setIconProvider(IconProvider iconProvider) {
        this.iconProvider = iconProvider;
    }
}
