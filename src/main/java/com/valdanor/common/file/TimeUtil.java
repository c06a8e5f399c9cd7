/*
 * Formats and parses durations in seconds and Unix timestamps in seconds. It builds a new
 * SimpleDateFormat on each call, in the default locale and time zone. The pattern fields are
 * public and not final, so any caller can change them for all users.
 */
package com.valdanor.common.file;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 和时间相关的工具类
 *
 */
@SuppressLint("SimpleDateFormat")
public class TimeUtil {
    public static String hourMinuteFormat = "HH:mm";
    public static String monthDayFormat = "MM:dd";
    public static String chineseMonthDayFormat = "MM月dd日";

    /**
     * Parses "m:ss" or "h:m:ss" into seconds, e.g. "3:25" gives 205 and "1:2:05" gives 3725;
     * input without a colon gives 0.
     */
    public static long parseDuration(final String duration) {
        long total = 0;
        if (duration.contains(":")) {
            for (final String part : duration.split(":")) {
                // The split drops trailing empty parts, so "3:" gives 3. A non-numeric part throws
                // NumberFormatException.
                total = total * 60 + Long.parseLong(part);
            }
        }
        return total;
    }

    public static String formatDuration(final long duration) {
        if (duration <= 0) {
            return "0:00";
        }

        final long sec = duration % 60;
        final long min = (duration / 60) % 60;
        final long hour = duration / 3600;

        String str = "";
        // Hours appear only from 3600 seconds up, and minutes are not padded. For example, 3725
        // gives 1:2:05 and 59 gives 0:59.
        if (duration >= 3600) {
            str += (int) hour + ":";
        }

        str += String.valueOf(min) + ":";

        if (sec < 10) {
            str = str + '0' + sec;
        } else {
            str = str + sec;
        }

        return str;
    }

    public static String formatTimestamp(String format, long timestamp) {
        SimpleDateFormat timeFormat = new SimpleDateFormat(format);
        if (timestamp == -1) {
            return timeFormat.format(new Date());
        }
        // The timestamp is in seconds and is turned into milliseconds here. A value of -1 formats
        // the current time instead.
        return timeFormat.format(new Date(timestamp * 1000));
    }

    public static String getWeekdayName(final Date date) {
        final SimpleDateFormat format = new SimpleDateFormat("EEEE");
        // Gives the full weekday name in the default locale.
        return format.format(date);
    }

}
