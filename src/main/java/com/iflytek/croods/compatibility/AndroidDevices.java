package com.iflytek.croods.compatibility;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

/** What the device's system bars are like. */
public class AndroidDevices {

    /** Whether the screen shows a navigation bar (soft back and home keys). */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            return res.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Whether status and navigation share one bar at the bottom, as on tablets before Android 4.2;
     * that bar cannot be hidden.
     */
    public static boolean hasCombBar(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
