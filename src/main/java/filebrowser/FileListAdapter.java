/*
 * Shows files in a list sorted by name, with an optional go-to-parent row in front. When that row
 * is on, getCount, getItem and getItemViewType shift every file down one position, and position 0
 * maps to the parent layout with a null item. Each file row shows the file name and an icon. The
 * icon comes from the IconProvider if one is set and returns non-null; otherwise it is chosen from
 * the file type.
 */
package filebrowser;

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

import app.util2.AppRestarter;

import media.format.MediaTypes;

import java.io.File;
import java.util.Comparator;

public class FileListAdapter extends ArrayAdapter<File> {
    /**
     * Lets callers supply their own icon; returning null falls back to the built-in choice.
     */
    public interface IconProvider {
        Drawable provideIcon(FileListAdapter adapter, File file);
    }

    private static final Comparator<File> NAME_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File file, File file1) {
            return file.getName().compareToIgnoreCase(file1.getName());
        }
    };

    /**
     * Checks run in order, so a directory beats everything and a media extension beats the MIME
     * type. For example report.pdf, if pdf is not a media extension, maps to application/pdf and
     * gets the PDF icon. Unknown types get the generic file icon.
     */
    private static int getIconResource(File file) {
        if (file.isDirectory())
            return R.drawable.ic_folder;

        String filePath = file.getAbsolutePath();
        if (MediaTypes.isMediaFile(AppRestarter.getExtension(filePath)))
            return R.drawable.ic_video_file;

        String mimeType = getMimeType(file);
        if (mimeType != null) {
            if ("application/pdf".equals(mimeType))
                return R.drawable.ic_pdf;
            if (MimeTypes.isImage(mimeType))
                return R.drawable.ic_image_file;
            if (MimeTypes.isWord(mimeType))
                return R.drawable.ic_word;
            if (MimeTypes.isExcel(mimeType))
                return R.drawable.ic_excel;
            if (MimeTypes.isPowerPoint(mimeType))
                return R.drawable.ic_powerpoint;
            if (mimeType.startsWith("video"))
                return R.drawable.ic_video_file;
        }
        return R.drawable.ic_file;
    }

    /**
     * Derives the MIME type from the extension only; it is null when the platform map has no
     * entry.
     */
    private static String getMimeType(File file) {
        String extension = AppRestarter.getExtension(file.getAbsolutePath());
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        return mtm.getMimeTypeFromExtension(extension);
    }

    @Override
    public File getItem(int position) {
        // Position 0 is the parent row and has no File; with the row on, position 3 returns the
        // base item 2.
        if (goToParentEnabled) {
            if (position == 0)
                return null;
            else
                return super.getItem(position - 1);
        } else {
            return super.getItem(position);
        }
    }

    public void setIconProvider(IconProvider iconProvider) {
        this.iconProvider = iconProvider;
    }

    public void setGoToParentEnabled(boolean enabled) {
        this.goToParentEnabled = enabled;
    }

    @Override
    public int getCount() {
        if (goToParentEnabled)
            return super.getCount() + 1;
        else
            return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // A separate view type keeps parent rows and file rows from being recycled into each
        // other, which the RowHolder cast relies on.
        if (goToParentEnabled && position == 0)
            return 1;
        else
            return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (goToParentEnabled && position == 0) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.go_to_parent_list_item, parent, false);

            return convertView;
        }

        // The base class inflates or reuses the row and calls the overridden getItem, so it
        // already uses the shifted position.
        View row = super.getView(position, convertView, parent);
        RowHolder holder;
        if (convertView != null)
            holder = (RowHolder) convertView.getTag();
        else {
            holder = new RowHolder();
            holder.nameView = (TextView) row.findViewById(textViewId);
            holder.iconView = (ImageView) row.findViewById(R.id.imageView1);
            row.setTag(holder);
        }

        File file = getItem(position);
        // Replaces the text the base class set from File.toString, which is the full path, with
        // the bare name.
        holder.nameView.setText(file.getName());

        IconProvider iconProvider = this.iconProvider;
        Drawable icon = iconProvider != null ? iconProvider.provideIcon(this, file) : null;
        if (icon != null)
            holder.iconView.setImageDrawable(icon);
        else
            holder.iconView.setImageResource(getIconResource(file));

        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        // ArrayAdapter.sort would itself call notifyDataSetChanged and re-enter this override
        // without end. Notifying is therefore off during the sort and back on before a single real
        // notification.
        setNotifyOnChange(false);
        sort(NAME_COMPARATOR);
        setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

    public FileListAdapter(Context context, int resource, int textViewId) {
        super(context, resource, textViewId);
        this.textViewId = textViewId;
    }

    @Override
    public int getViewTypeCount() {
        // One type for file rows and one for the parent row.
        return 2;
    }

    private class RowHolder {
        public TextView nameView;
        public ImageView iconView;
    }

    private final int textViewId;
    private IconProvider iconProvider;
    private boolean goToParentEnabled;
}
