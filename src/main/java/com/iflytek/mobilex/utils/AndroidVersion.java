/*
 * Static checks that compare the running API level with fixed releases, letting callers branch
 * around APIs from Jelly Bean, Jelly Bean MR1, KitKat or Marshmallow.
 */
package com.iflytek.mobilex.utils;

import android.os.Build;

/** The platform version checks the libraries make. */
public class AndroidVersion {

    public static boolean isBeforeMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMr1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
