/*
 * Static pass-throughs to android.util.Log at info, warning and error level, where the last one
 * also logs a throwable.
 */
package com.iflytek.logger;

import android.util.Log;

public class UnicLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
