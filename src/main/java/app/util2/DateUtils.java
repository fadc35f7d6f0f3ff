/*
 * Formats and parses UTC timestamps in two fixed patterns held by shared SimpleDateFormat
 * instances. It also offers a locale-dependent display format and a clock in whole seconds.
 */
package app.util2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
    /**
     * Milliseconds follow the seconds after a colon, not a dot, so text in this form uses that
     * separator.
     */
    private static final SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS'Z'");

    /**
     * Synchronized because both formatters are shared static instances and SimpleDateFormat keeps
     * mutable state. Each call resets the time zone to UTC so that the literal Z matches the time
     * written.
     */
    public static synchronized String formatIsoMillis(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        millisFormat.setTimeZone(tz);
        return millisFormat.format(date);
    }

    public static synchronized String formatIsoMinutes(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        minuteFormat.setTimeZone(tz);
        return minuteFormat.format(date);
    }

    public static synchronized Date parseIsoMinutes(String date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        minuteFormat.setTimeZone(tz);
        try {
            return minuteFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // A string that fails to parse yields the current time instead of an exception.
            return new Date();
        }
    }

    /**
     * Uses the default locale and time zone, with a long date style and a short time style.
     */
    public static String formatDateTime(Date date) {
        return SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.LONG, SimpleDateFormat.SHORT, Locale.getDefault()).format(date);
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
