package com.hk.zalrovel.face.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting in the device's time zone. Times are "yyyy-MM-dd HH:mm:ss", days "yyyy-MM-dd".
 */
public class TimeUtils {

    private static final String DAY = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * The day of date, e.g. "2021-05-08" (a birthday).
     */
    public static String getTime(Date date) {
        return format(DAY, date);
    }

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTime() {
        return format(DATE_TIME, new Date());
    }

    /**
     * The given milliseconds as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getDateTime(long millis) {
        return format(DATE_TIME, new Date(millis));
    }

    /**
     * Reduces a "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") time to its day "yyyy-MM-dd", so two
     * times compare equal when they fall on the same day. A text that does not parse is returned
     * as it is.
     */
    public static String getChangeTimeForm(String time) {
        try {
            return format(DAY, new SimpleDateFormat(DAY, Locale.CHINA).parse(time));
        } catch (Exception e) {
            return time;
        }
    }

    public static String getYear(Date date) {
        return format("yyyy", date);
    }

    public static String getMonth(Date date) {
        return format("MM", date);
    }

    public static String getDay(Date date) {
        return format("dd", date);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
