/*
 * Converts between Date and minute-precision UTC strings of the form year-month-day, T,
 * hour:minute, Z. Also formats a Date as a local long date with short time, and gives the current
 * Unix time in seconds.
 */
package com.teltetix.ezdisplay.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IsoDateUtils {
    /**
     * SimpleDateFormat is not thread-safe, so each use of this shared instance goes through a
     * synchronized method. The pattern has no seconds, so formatting drops them.
     */
    private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

    public static synchronized Date parseIsoDate(String dateString) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        ISO_FORMAT.setTimeZone(utc);
        try {
            return ISO_FORMAT.parse(dateString);
        } catch (ParseException e) {
            // An unparseable string yields the current time rather than an error.
            e.printStackTrace();
            //cannot parse date;
            return new Date();
        }
    }

    public static synchronized String formatIsoDate(Date date) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        ISO_FORMAT.setTimeZone(utc);
        return ISO_FORMAT.format(date);
    }

    public static String formatLocalDateTime(Date date) {
        DateFormat sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.SHORT, Locale.getDefault());
        return sdf.format(date);
    }

    public static long currentUnixTime() {
        // Integer division truncates the milliseconds: 1500 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }
}
