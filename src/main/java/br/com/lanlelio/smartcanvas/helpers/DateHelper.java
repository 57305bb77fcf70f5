package br.com.lanlelio.smartcanvas.helpers;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the times the models carry (epoch milliseconds, as the server sends them) with the
 * java.text.DateFormat styles (FULL 0, LONG 1, MEDIUM 2, SHORT 3), in the device locale and the
 * given time zone.
 */
public class DateHelper {

    public static Date toDate(Long millis) {
        return new Date(millis);
    }

    public static String formatDate(long millis, int style, TimeZone timeZone) {
        return formatDate(new Date(millis), style, timeZone);
    }

    public static String formatDate(Date date, int style, TimeZone timeZone) {
        return format(DateFormat.getDateInstance(style, Locale.getDefault()), date, timeZone);
    }

    public static String formatDate(Date date, int dateStyle, int timeStyle, TimeZone timeZone) {
        return format(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault()), date, timeZone);
    }

    public static String formatTime(long millis, int style, TimeZone timeZone) {
        return formatTime(new Date(millis), style, timeZone);
    }

    public static String formatTime(Date date, int style, TimeZone timeZone) {
        return format(DateFormat.getTimeInstance(style, Locale.getDefault()), date, timeZone);
    }

    private static String format(DateFormat format, Date date, TimeZone timeZone) {
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
