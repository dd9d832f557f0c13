/*
 * Thin wrappers over android.util.Log. The forms without a tag log under "Hydra", and d and w also
 * accept a caller's tag.
 */
package com.iflytek.hydra.framework;

import android.util.Log;

public class HydraLog {
    private static final String TAG = "Hydra";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void e(Throwable tr) {
        // String.valueOf gives the throwable's toString as the message, or "null" when tr is null.
        Log.e(TAG, String.valueOf(tr), tr);
    }
}
