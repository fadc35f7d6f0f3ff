package app.auth;

import java.util.List;

/**
 * MIME type tests for the files the app can show, and matching against lists of supported types
 * ("image/*" and the bare "image" match any image type).
 */
public class MimeTypes {

    public static boolean isImage(String mime) {
        return mime != null && mime.startsWith("image/");
    }

    public static boolean isWord(String mime) {
        return "application/msword".equals(mime) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mime);
    }

    public static boolean isExcel(String mime) {
        return "application/vnd.ms-excel".equals(mime) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime);
    }

    public static boolean isPowerPoint(String mime) {
        return "application/vnd.ms-powerpoint".equals(mime) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mime);
    }

    /** The first entry of supported that mime matches, or null. */
    public static String firstMatch(String mime, List<String> supported) {
        if (mime == null) return null;
        for (String type : supported) {
            if (type.equalsIgnoreCase(mime) || (type.endsWith("/*") && mime.toLowerCase().startsWith(type.substring(0, type.length() - 1).toLowerCase()))
                    || (!type.contains("/") && mime.toLowerCase().startsWith(type.toLowerCase() + "/"))) {
                return type;
            }
        }
        return null;
    }

    public static String findMatch(String mime, List<String> supported) {
        return firstMatch(mime, supported);
    }
}
