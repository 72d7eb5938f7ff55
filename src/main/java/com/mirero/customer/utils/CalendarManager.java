/*
 * Writes events and reminders into the Android calendar provider through ContentResolver and
 * checks whether an event exists, taking its input as JSON strings. addSchedule picks a calendar
 * with getCalId, inserts a zero-length event at the given date and minute of day, tags its
 * description with "WandaCoachSchedule#" plus a key and adds a reminder. hasSchedule looks events
 * up by that same tag. A single instance is made lazily on first use and holds no state.
 */
package com.mirero.customer.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarManager {

    private static CalendarManager calendarManager;

    /**
     * Content URIs of the calendar provider's calendars, events and reminders tables.
     */
    private static String calendarURL = "content://com.android.calendar/calendars";

    private static String calendarEventURL = "content://com.android.calendar/events";

    private static String calendarReminderURL = "content://com.android.calendar/reminders";

    public static CalendarManager getInstance() {
        if (calendarManager == null) {
            calendarManager = new CalendarManager();
        }
        return calendarManager;
    }

    /**
     * Expects keys year, month (1-based), day, timeNum (minutes after midnight), location, key and
     * content, and returns the new event id or null when there is no calendar; a missing year,
     * month, day or timeNum makes getInteger return null, and unboxing it throws
     * NullPointerException.
     */
    public String addSchedule(Context context, String jsonStr) {
        String calendarId = getCalId(context);
        if (TextUtils.isEmpty(calendarId)) {
            return null;
        }
        JSONObject json = JSON.parseObject(jsonStr);
        int year = json.getInteger("year");
        int month = json.getInteger("month");
        int day = json.getInteger("day");
        int timeNum = json.getInteger("timeNum");
        String location = json.getString("location");
        String key = json.getString("key");
        String content = json.getString("content");
        Calendar mCalendar = Calendar.getInstance();
        // For example, timeNum 570 gives hour 9 and minute 30.
        int hour = timeNum / 60;
        int minute = timeNum % 60;
        // Calendar months count from 0; seconds and milliseconds keep the current time's values
        // because set does not clear them.
        mCalendar.set(year, month -1, day, hour, minute);
        long start = mCalendar.getTimeInMillis();
        // The end equals the start, so the event has zero length.
        long end = mCalendar.getTimeInMillis();
        ContentValues event = new ContentValues();
        ContentValues reminders = new ContentValues();
        TimeZone tz = TimeZone.getDefault();

        event.put("dtstart", start);
        event.put("dtend", end);
        event.put("title", content);
        // This tag is the exact text hasSchedule matches.
        event.put("description", "WandaCoachSchedule#" + key);
        event.put("calendar_id", calendarId);
        event.put("eventLocation", location);
        event.put("eventTimezone", tz.getID());
        Uri newEvent = context.getContentResolver().insert(Uri.parse(calendarEventURL), event);
        // If the insert returns null, this call throws NullPointerException.
        String calEventId = newEvent.getLastPathSegment();
        reminders.put("event_id", calEventId);
        // The reminder fires 120 minutes before the start; method 1 is the provider's alert
        // method.
        reminders.put("minutes", 2 * 60);
        reminders.put("method", 1);

        context.getContentResolver().insert(Uri.parse(calendarReminderURL), reminders);
        return calEventId;
    }

    /**
     * Returns 1 if any event has the description "WandaCoachSchedule#" + key (written by addSchedule),
     * otherwise 0.
     */
    public int hasSchedule(Context context, String jsonStr) {
        JSONObject json = JSON.parseObject(jsonStr);
        String key = json.getString("key");
        String[] args = new String[]{"WandaCoachSchedule#" + key};
        ContentResolver cr = context.getContentResolver();
        // The description must equal the tag exactly, so text added to it in the calendar stops
        // the match.
        Cursor cursor = cr.query(Uri.parse(calendarEventURL), null, "description=?", args, null);
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
            return 0;
        }
        cursor.close();
        return 1;
    }

    /**
     * Returns the _id of the calendar with the highest calendar_access_level, or null when the
     * query returns null or no rows.
     */
    private String getCalId(Context context) {
        String calId = null;
        String[] columnId = new String[]{"_id"};

        Cursor cursor = context.getContentResolver().query(Uri.parse(calendarURL), null, null, null,
                "calendar_access_level" + " " + "ASC ");
        if (cursor != null && cursor.getCount() > 0) {
            // Rows are sorted by access level ascending, so the last row has the highest level.
            cursor.moveToLast();
            calId = cursor.getString(cursor.getColumnIndex(columnId[0]));
        }
        if (cursor != null) {
            cursor.close();
        }
        return calId;
    }
}
