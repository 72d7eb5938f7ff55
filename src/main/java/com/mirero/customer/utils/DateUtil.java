/*
 * Static date helpers that build a new SimpleDateFormat on every call, so no formatter is ever
 * shared between threads. minuteToStr and the private format give the formatter the calendar's own
 * time zone, so the text matches the calendar's fields. strToDate and dateToStr use the device's
 * default zone.
 */
package com.mirero.customer.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Every format uses Locale.US, so "aa" writes and reads English AM/PM and names come
 * out as "Mon" and "Jan" whatever the device language is.
 */
public class DateUtil {

    /**
     * Minutes after midnight as a 12-hour time, e.g. 570 gives "09:30 AM" and 780 "01:00 PM".
     */
    public static String minuteToStr(int minutes) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        // clear() drops today's date and time, leaving only the hour and minute set below. The
        // calendar is lenient, so 1500 minutes sets hour 25, which rolls over to "01:00 AM" of the
        // next day.
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aa", Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Day of the month, 1 to 31.
     */
    public static int getDate(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Nothing records a server time, so this is the device's current time.
     */
    public static Date getServerDate() {
        return new Date();
    }

    /**
     * The text parsed with the given pattern, or null when it does not fit the pattern.
     */
    public static Date strToDate(String format, String text) {
        try {
            // parse(String) reads from the start of the text and ignores anything after a match.
            // Lenient parsing rolls an out-of-range field over instead of failing, so month 13
            // becomes January of the next year.
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            LogUtil.e("DateUtil", "cannot parse " + text + " as " + format);
            return null;
        }
    }

    public static String dateToStr(String format, Date date) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /**
     * Short weekday name, e.g. "Mon".
     */
    public static String getSimplifiedDayOfWeek(Calendar calendar) {
        return format("EEE", calendar);
    }

    /**
     * Short month name with only its first letter upper case, e.g. "Jan".
     */
    public static String getFirstUpperMonth(Calendar calendar) {
        return format("MMM", calendar);
    }

    private static String format(String pattern, Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
