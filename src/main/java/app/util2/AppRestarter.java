package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.teltetix.iezvu.StartUpActivity;

public class AppRestarter {
    public static void restart(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, StartUpActivity.class);
        // NEW_TASK with CLEAR_TASK finishes the current task, so StartUpActivity becomes its only
        // activity.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("restart reason", 1);
        activity.startActivity(intent);
    }

    /** Starts the given main screen again as the only activity of a fresh task. */
    public static void restartIEzVu(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("restart reason", 1);
        activity.startActivity(intent);
    }

    // The helpers below stand under this class's name in several callers: files, streams and formats.

    /** The part after the last dot of the file name, or "" (e.g. "mp4" for "/a/b.c/v.mp4"). */
    public static String getExtension(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1) : "";
    }

    public static String getFileExtension(String path) {
        return getExtension(path);
    }

    /** The path of a URL decoded and in lower case, for matching media file names. */
    public static String normalizePath(String path) {
        try {
            return URLDecoder.decode(path, "UTF-8").toLowerCase(Locale.US);
        } catch (Exception e) {
            return path.toLowerCase(Locale.US);
        }
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buf)) > 0; total += n) {
            out.write(buf, 0, n);
        }
        return total;
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return copy(in, out);
    }

    /** The items' string forms with the separator between them. */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * A time in seconds in a format of the durationformatshort/long kind, whose arguments are
     * hours, minutes, minutes of the hour, seconds, seconds of the minute.
     */
    public static String formatTime(String format, long seconds) {
        return String.format(Locale.getDefault(), format, seconds / 3600, seconds / 60, (seconds / 60) % 60, seconds, seconds % 60);
    }

    public static String formatDuration(String format, long seconds) {
        return formatTime(format, seconds);
    }

    /** The file system path of a file: or media content: Uri, or null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0) {
                return c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** The MIME type of content the Uri streams, or null when it names no content. */
    public static Object resolveStream(Activity activity, Uri uri) {
        return activity.getContentResolver().getType(uri);
    }

    public static boolean hasNavigationBar() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && res.getBoolean(id);
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
