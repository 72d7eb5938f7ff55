package com.Obletra.VideoPlayer;

import android.util.Log;

/**
 * This is a wrapper class for the Android Log class. Besides writing to the
 * Android log, it keeps every entry in an in-memory log string and forwards it
 * to an optional {@link OnLogListener}.
 */
public class ObletraLog {

    /**
     * The in-memory log always starts with the device info block, so getLog never returns an empty
     * string, not even right after clear.
     */
    private static StringBuilder _stringBuilder = new StringBuilder(Utility.getDeviceInfo());
    private static OnLogListener onLogListener;
    private static final int TAG_MAX_LENGTH = 23;
    private static final String DEFAULT_TAG = "ObletraMediaPlayer";
    public static boolean debugOn = false;
    /**
     * Prepares the log for a new recording session. Any previous recording session
     * is deleted.
     */
    public static synchronized void clear() {
        // Building a new StringBuilder also rebuilds the header, so the device info block,
        // including the su check, is computed again for each session.
        _stringBuilder = new StringBuilder(Utility.getDeviceInfo());
    }

    /**
     * Send a VERBOSE log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param msg The message you would like logged.
     */
    public static void v(String msg) {
        // Every level method uses the same order: the Android log first, then the in-memory
        // string, then the listener. A listener that throws therefore still leaves both logs
        // written.
        Log.v(DEFAULT_TAG, msg);
        appendObletraLog(DEFAULT_TAG, msg, 'V');
        if (onLogListener != null) {
            // The listener gets the android.util.Log level constant, not the letter used in the
            // in-memory string. tr is null for every overload that takes no Throwable.
            onLogListener.onLog(Log.VERBOSE, DEFAULT_TAG, msg, null);
        }
    }

    /**
     * Send a VERBOSE log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        // The caller's tag is passed to Log and to the in-memory string unchanged, with no length
        // limit applied.
        Log.v(tag, msg);
        appendObletraLog(tag, msg, 'V');
        if (onLogListener != null) {
            onLogListener.onLog(Log.VERBOSE, tag, msg, null);
        }
    }

    /**
     * Send a DEBUG log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param msg The message you would like logged.
     */
    public static void d(String msg) {
        Log.d(DEFAULT_TAG, msg);
        appendObletraLog(DEFAULT_TAG, msg, 'D');
        if (onLogListener != null) {
            onLogListener.onLog(Log.DEBUG, DEFAULT_TAG, msg, null);
        }
    }

    /**
     * Send a DEBUG log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        appendObletraLog(tag, msg, 'D');
        if (onLogListener != null) {
            onLogListener.onLog(Log.DEBUG, tag, msg, null);
        }
    }

    /**
     * Send an INFO log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param msg The message you would like logged.
     */
    public static void i(String msg) {
        Log.i(DEFAULT_TAG, msg);
        appendObletraLog(DEFAULT_TAG, msg, 'I');
        if (onLogListener != null) {
            onLogListener.onLog(Log.INFO, DEFAULT_TAG, msg, null);
        }
    }

    /**
     * Send an INFO log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        appendObletraLog(tag, msg, 'I');
        if (onLogListener != null) {
            onLogListener.onLog(Log.INFO, tag, msg, null);
        }
    }

    /**
     * Send a WARN log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param msg The message you would like logged.
     */
    public static void w(String msg) {
        Log.w(DEFAULT_TAG, msg);
        appendObletraLog(DEFAULT_TAG, msg, 'W');
        if (onLogListener != null) {
            onLogListener.onLog(Log.WARN, DEFAULT_TAG, msg, null);
        }
    }

    /**
     * Send a WARN log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        appendObletraLog(tag, msg, 'W');
        if (onLogListener != null) {
            onLogListener.onLog(Log.WARN, tag, msg, null);
        }
    }

    /**
     * Send a WARN log message.
     * <p>
     * This method appends the log message and stacktrace to its in-memory
     * log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  Throwable An exception to log.
     */
    public static void w(String tag, String msg, Throwable tr) {
        // The Throwable goes to Log.w in one call. The in-memory string gets it as a second
        // append, so the trace lines follow the message line.
        Log.w(tag, msg, tr);
        appendObletraLog(tag, msg, 'W');
        appendStackTrace(tr);
        if (onLogListener != null) {
            onLogListener.onLog(Log.WARN, tag, msg, tr);
        }
    }

    /**
     * Send an ERROR log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param msg The message you would like logged.
     */
    public static void e(String msg) {
        Log.e(DEFAULT_TAG, msg);
        appendObletraLog(DEFAULT_TAG, msg, 'E');
        if (onLogListener != null) {
            onLogListener.onLog(Log.ERROR, DEFAULT_TAG, msg, null);
        }
    }

    /**
     * Send an ERROR log message.
     * <p>
     * This method appends the log message to its in-memory log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        appendObletraLog(tag, msg, 'E');
        if (onLogListener != null) {
            onLogListener.onLog(Log.ERROR, tag, msg, null);
        }
    }

    /**
     * Send an ERROR log message.
     * <p>
     * This method appends the log message and stackTrace to its in-memory
     * log-string.
     * Keep in mind that if you view the log sooner or later it may be out of date.
     * </p>
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  Throwable An exception to log.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        appendObletraLog(tag, msg, 'E');
        // As in the three-argument w, the message line comes first and the stack trace is appended
        // after it.
        appendStackTrace(tr);
        if (onLogListener != null) {
            onLogListener.onLog(Log.ERROR, tag, msg, tr);
        }
    }

    /**
     * Returns the accumulated log string.
     * @return
     * <p>
     * Each line of the string contains timestamp, log type, tag and message.
     * </p>
     */
    public static synchronized String getLog() {
        // Returns a snapshot; entries logged after this call are not in the returned string.
        return _stringBuilder.toString();
    }
    /**
     * OnLogListener - Used to tap into log streams.
     * Use {@link ObletraLog#setOnLogListener} to add your implemented OnLogListener
     */
    public interface OnLogListener {
        /**
         * level is one of Log.VERBOSE, DEBUG, INFO, WARN or ERROR. tr is null from every method
         * except the three-argument w and e, which pass on whatever the caller gave.
         */
        void onLog(int level, String tag, String msg, Throwable tr);
    }

    /**
     * setOnLogListener - Sets an instance of the ObletraLog.OnLogListener.
     * <p>
     * If your class implements the OnLogListener, you can get a call back of any
     * internal logs, without needing to read the log string.
     * </p>
     * @param listener An instance of your implementation of the {@link ObletraLog.OnLogListener}.
     */
    public static void setOnLogListener(OnLogListener listener) {
        // Only one listener is kept. A new call replaces the previous one, and null stops
        // forwarding.
        onLogListener = listener;
    }

    /**
     * Appends the passed in string to the in-memory log string.
     * @param tag Used to identify the source of the log message.
     * @param msg The entry you would like entered.
     * @param logLetter The letter of the log level, like 'E' for an error log.
     */
    private static synchronized void appendObletraLog(String tag, String msg, char logLetter) {
        // Each entry has the form "<yyyy-MM-dd HH:mm:ss.SSS> E/Tag: message" followed by the
        // platform line separator. A msg that contains newlines spans several lines.
        _stringBuilder.append(Utility.timestamp())
                .append(" ")
                .append(logLetter)
                .append("/")
                .append(tag)
                .append(": ")
                .append(msg)
                .append(System.getProperty("line.separator"));
    }

    /**
     * Appends the stack trace to the in-memory log string.
     * @param tr Throwable An exception to log.
     */
    private static synchronized void appendStackTrace(Throwable tr) {
        // The extra separator makes the next entry start on its own line after the trace.
        _stringBuilder.append(Log.getStackTraceString(tr))
                        .append(System.getProperty("line.separator"));
    }
}
