package com.evvador.zhuzhou.utils;

import android.util.Log;

/** The module's log, under a tag of the caller's. */
public class IBLogger {
    private final String tag;

    private IBLogger(String tag) {
        this.tag = tag;
    }

    public static IBLogger getInstance(String tag) {
        return new IBLogger(tag);
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
