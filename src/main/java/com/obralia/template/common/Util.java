/*
 * Static helpers that convert between Unix-second timestamps, Date objects and display or
 * ISO-style strings, plus a small holder for a URL. Each call creates its own SimpleDateFormat,
 * and these use the device's default locale and time zone.
 */
package com.obralia.template.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

    /**
     * Takes seconds, not milliseconds. Example: 10 s gives 10000 ms; formatters show it in the
     * device's zone.
     */
    public static Date dateFromTimestamp(long timestamp) {
        return new Date(timestamp * 1000);
    }

    public static String dateStringFromTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy hh:mm a");
        return sdf.format(Util.dateFromTimestamp(timestamp));
    }

    /**
     * Returns null if formatting throws, for example when current is null; the exception is
     * silently dropped.
     */
    public static String dateStringFromDate(Date current) {
        String s = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy hh:mm a");
            s = sdf.format(current);
        } catch (Exception e) {
        }
        return s;
    }

    public static String dateOnlyStringFromDate(Date current) {
        String s = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
            s = sdf.format(current);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The Z pattern expects a numeric offset such as +0700. Input that does not match, or null
     * input, returns null.
     */
    public static Date dateFromString(String str) {
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            date = formatter.parse(str);
        } catch (Exception ignored) {
        }
        return date;
    }

    /**
     * Holds one URL string, set once by the constructor.
     */
    public static class OpenUrl {
        public String url;

        public OpenUrl(String aUrl) {
            url = aUrl;
        }
    }
}
