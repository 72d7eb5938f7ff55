/*
 * Wraps android.util.Log so that the level methods emit only while Constants.isDebugModel is true.
 * The one-argument overloads use the fixed tag "LogUtil".
 */
package com.mirero.customer.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void i(String msg) {
        if (Constants.isDebugModel) {
            Log.i(TAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Constants.isDebugModel) {
            Log.i(tag, msg);
        }
    }

    public static void w(String msg) {
        if (Constants.isDebugModel) {
            Log.w(TAG, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Constants.isDebugModel) {
            Log.w(tag, msg);
        }
    }

    public static void d(String msg) {
        if (Constants.isDebugModel) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Constants.isDebugModel) {
            Log.d(tag, msg);
        }
    }

    public static void e(String msg) {
        if (Constants.isDebugModel) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Constants.isDebugModel) {
            Log.e(tag, msg);
        }
    }

    /**
     * Logs regardless of the debug flag, under the tag "exception": first the caller's tag as the
     * message, then the full stack trace.
     */
    public static void exceptionLogRecord(String tag, Exception exception) {
        Log.e("exception", tag);
        Log.e("exception", Log.getStackTraceString(exception));
    }

}
