/*
 * Converts between dp and pixels using the display density, reads the full screen size and the
 * status bar height, and sets system UI flags to dim or restore the status and navigation bars.
 * All methods are static and keep no state; the size and height lookups fall back to reflection or
 * defaults when a platform call fails.
 */
package com.iflytek.croods.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.iflytek.croods.compatibility.AndroidDevices;
import com.iflytek.mobilex.utils.AndroidVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ScreenUtils {
    public static float dpToPx(Context context, float dp) {
        // A null context yields -1 rather than throwing; the int variants turn that into 0, since
        // (int)(-1 + 0.5f) truncates to 0.
        if (context == null) {
            return -1;
        }
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(Context context, float px) {
        if (context == null) {
            return -1;
        }
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPxInt(Context context, float dp) {
        // Rounds to nearest by adding 0.5 before truncating: 2.5dp at density 1.5 gives 3.75, then
        // 4.25, then 4.
        return (int) (dpToPx(context, dp) + 0.5f);
    }

    public static int pxToDpCeilInt(Context context, float px) {
        // Also rounds to nearest rather than up: 10px at density 3 gives 3.33, then 3.83, then 3.
        return (int) (pxToDp(context, px) + 0.5f);
    }

    /**
     * 获取屏幕尺寸
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int[] getScreenSize(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        int[] screen = new int[2];
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the area under system bars; below API 17 the same method is tried
        // by reflection, and any failure falls back to getMetrics.
        if (AndroidVersion.isJellyBeanMr1OrHigher()) {
            display.getRealMetrics(dm);
        } else {
            try {
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
            } catch (Exception e) {
                // 无法获取实际屏幕宽高
                display.getMetrics(dm);
            }
        }
        // Index 0 holds the width and index 1 the height, both in pixels.
        screen[0] = dm.widthPixels;
        screen[1] = dm.heightPixels;
        return screen;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object dimens = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The static field holds a resource id, read through its string form and parsed back
            // to int; any failure in these steps leaves the height at 0.
            int resourceId = Integer.parseInt(field.get(dimens).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void dimStatusAndNavBar(Activity activity, boolean dim) {
        boolean hasNavBar = AndroidDevices.hasNavBar(activity);
        // uiOptions is always applied; winFlag gathers navigation-related flags that are merged in
        // only when the device has a navigation bar.
        int uiOptions = 0;
        int winFlag = 0;
        if (AndroidVersion.isJellyBeanOrHigher()) {
            if (!hasNavBar) {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            winFlag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        // 是否调暗状态栏和navBar
        if (dim) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            winFlag |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (!AndroidDevices.hasCombBar(activity)) {
                winFlag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (AndroidVersion.isKitKatOrHigher()) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                if (AndroidVersion.isJellyBeanOrHigher()) {
                    uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
            }
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            uiOptions |= View.SYSTEM_UI_FLAG_VISIBLE;
        }

        // Example: no nav bar, dimming on KitKat with no comb bar gives LAYOUT_FULLSCREEN,
        // LAYOUT_STABLE, IMMERSIVE and FULLSCREEN, while LOW_PROFILE and HIDE_NAVIGATION from
        // winFlag are dropped.
        if (hasNavBar) {
            uiOptions |= winFlag;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
}
