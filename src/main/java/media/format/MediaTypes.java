package media.format;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File extensions (without the dot, any case) of the media the receiver plays.
 */
public class MediaTypes {
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "mov", "mkv", "avi", "wmv", "asf", "flv", "webm", "3gp", "3g2",
            "ts", "m2ts", "mts", "mpg", "mpeg", "vob", "rm", "rmvb"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "aac", "m4a", "wav", "flac", "ogg", "oga", "wma", "ape", "amr", "mid", "midi"));
    /** Streaming playlists found on web pages. */
    private static final Set<String> STREAM = new HashSet<>(Arrays.asList("m3u8"));
    /** Formats that web pages offer but the receiver does not stream from a page. */
    private static final Set<String> EXCLUDED = new HashSet<>(Arrays.asList(
            "rm", "rmvb", "wmv", "wma", "asf"));

    private static String norm(String ext) {
        return ext == null ? "" : ext.toLowerCase(Locale.ROOT);
    }

    public static boolean isVideo(String ext) {
        return VIDEO.contains(norm(ext));
    }

    public static boolean isMediaFile(String ext) {
        String e = norm(ext);
        return VIDEO.contains(e) || AUDIO.contains(e);
    }

    public static boolean isSupported(String format) {
        return isMediaFile(format) || STREAM.contains(norm(format));
    }

    public static boolean isExcluded(String format) {
        return EXCLUDED.contains(norm(format));
    }
}
