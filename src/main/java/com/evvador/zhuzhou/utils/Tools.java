/*
 * Looks up the app's own package through the package manager with no flags and returns its
 * versionName; a failed lookup also gives an empty string.
 */
package com.evvador.zhuzhou.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Tools {
    /** The app's versionName; "" when it has none. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
