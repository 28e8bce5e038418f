/*
 * Parses server time strings by trying a fixed list of patterns and reformats them for display.
 * Each public formatter goes through format, which parses in the source zone and prints in the
 * given zone with the supported locale, returning the raw text when parsing fails. The 12- or
 * 24-hour pattern is read from FleetInfoDB on every call.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's times and writes them for the screen. Server times come either in UTC
 * ("2017-05-01T10:00:00.000Z") or as the local time of the place they belong to ("2017-05-01
 * 17:00"), whose time zone id the caller passes. Times are shown in 24 or 12 hours as the fleet sets it.
 */
public final class DateUtils {
    /**
     * Tried in this order, and the first that parses wins; parse reads only a leading match, so a
     * trailing Z is ignored, and the millisecond pattern comes first so the shorter one cannot
     * drop the milliseconds.
     */
    private static final String[] SERVER_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm"};
    private static final String DATE = "MMM dd, yyyy";

    private DateUtils() {
    }

    /**
     * Null when the text matches none of the server formats.
     */
    public static Date parseDate(String time, String timezone) {
        // A trailing Z alone selects UTC: "2017-05-01T10:00:00.000Z" parses as 10:00 UTC whatever
        // zone is passed.
        String zone = time.endsWith("Z") ? "UTC" : timezone;
        for (String pattern : SERVER_FORMATS) {
            try {
                return formatter(pattern, zone, Locale.US).parse(time);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Date and time of a server time in the given zone; an unreadable time is returned as it is.
     */
    public static String formatDate(String time, String timezone, Context context) {
        return format(time, timezone, DATE + " " + timePattern(context));
    }

    public static String formatDate(Date date, Context context) {
        return formatter(DATE + " " + timePattern(context), TimeZone.getDefault().getID(), Constants.getSupportLocale()).format(date);
    }

    /**
     * The date only, on the device's time zone.
     */
    public static String formatDate(String time) {
        return format(time, TimeZone.getDefault().getID(), DATE);
    }

    public static String formatTime(String time, String timezone, Context context) {
        return format(time, timezone, timePattern(context));
    }

    public static String formatDateInBox(String time, Context context) {
        return formatDate(time, TimeZone.getDefault().getID(), context);
    }

    public static String formatDateReport(String time, Context context) {
        return formatDate(time, TimeZone.getDefault().getID(), context);
    }

    public static String formatDateSettlement(String time, Context context) {
        return formatDate(time);
    }

    /**
     * The time to the minute, as a pickup time is given.
     */
    public static Date truncateToMinute(Date date) {
        long minute = 60 * 1000;
        // Integer division drops the rest: 90,500 ms becomes 60,000.
        return new Date(date.getTime() / minute * minute);
    }

    /**
     * The minutes from start to end (in seconds), rounded up, e.g. "15 minutes".
     */
    public static String getMin(long end, long start, Context context) {
        // Adding 59 rounds up: 61 s gives 2, 60 s gives 1, 0 gives 0.
        long minutes = (end - start + 59) / 60;
        return minutes + " " + context.getString(R.string.minutes);
    }

    /**
     * "yyyy/MM/dd HH:mm" as picked on the report screen, to "yyyy-MM-dd HH:mm:ss" for the server;
     * other text is returned as it is.
     */
    public static String pareDateReport(String date) {
        try {
            Date picked = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).parse(date);
            // For example "2017/05/01 17:00" becomes "2017-05-01 17:00:00"; the US locale keeps
            // the output independent of the device language.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(picked);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    private static String format(String time, String timezone, String pattern) {
        Date date = parseDate(time, timezone);
        // Printed in timezone even when a Z made it parse as UTC: 10:00Z, shown in a zone at
        // UTC+7, reads 17:00 in 24-hour mode.
        return date == null ? time : formatter(pattern, timezone, Constants.getSupportLocale()).format(date);
    }

    private static String timePattern(Context context) {
        return FleetInfoDB.getInstance(context).is24h() ? "HH:mm" : "hh:mm a";
    }

    /**
     * A new SimpleDateFormat each call, because that class is not thread-safe and keeps its zone
     * as state.
     */
    private static SimpleDateFormat formatter(String pattern, String timezone, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getTimeZone(timezone));
        return format;
    }
}
