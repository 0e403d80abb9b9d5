/*
 * Sends messages to android.util.Log under the tag "infoc": strings at debug level, throwables at
 * error level with their stack trace, and warnings at warning level.
 */
package com.cm.base.infoc.utils;

import android.util.Log;

/**
 * infoc日志
 */
public final class Logger {

    private static final String TAG = "infoc";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
