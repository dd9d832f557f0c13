/*
 * Static helpers for a video player: formatting a millisecond duration as a clock string, reading
 * the full physical screen size, and converting pixels to dp. The platform API level is parsed
 * once in a static block and reused by the version check that picks how screen size is measured.
 */
package com.iflytek.croods.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class VideoUtil {
    /**
     * 无法解析当前Android API版本时使用的版本号
     */
    private static final int ANDROID_SDK_VERSION_PREVIEW = Integer.MAX_VALUE;
    private static final int _ANDROID_SDK_VERSION;
    static {
        int ver;
        try {
            // Build.VERSION.SDK is a string; if it does not parse, the maximum int is used so the
            // version check treats the device as new.
            ver = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception ex) {
            ver = ANDROID_SDK_VERSION_PREVIEW;
        }
        _ANDROID_SDK_VERSION = ver;
    }

    public static String getTimeDisplayString(long mSec) {
        String pattern = "mm:ss";

        // The hour field is added for durations of 3600000 ms and more. Shorter ones show minutes
        // and seconds, e.g. 125000 ms gives "02:05".
        if (mSec >= 3600000) {
            pattern = "HH:mm:ss";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Formatting in GMT makes the millisecond count read as an elapsed time, e.g. 3725000
        // gives "01:02:05".
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return formatter.format(mSec);
    }

    /**
     * 获取包含状态栏在内的屏幕宽高
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int[] getScreenSize(Context context) {
        int[] screenSize;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        screenSize = new int[2];
        DisplayMetrics realSize = new DisplayMetrics();

        // From API 17 getRealMetrics is called directly; older versions look it up by reflection
        // and, if that fails, fall back to getMetrics.
        if (isJellyBeanMr1OrHigher()) {
            display.getRealMetrics(realSize);
        } else {//使用反射的方法拿到底部虚拟按钮的高度，该方法非公开，故反射实现
            try {
                Method getRealMetrics = Display.class.getMethod("getRealMetrics", new Class[]{DisplayMetrics.class});
                getRealMetrics.invoke(display, realSize);
            } catch (Exception e) {
                display.getMetrics(realSize);
            }
        }

        screenSize[0] = realSize.widthPixels;
        screenSize[1] = realSize.heightPixels;

        return screenSize;
    }

    public static boolean isJellyBeanMr1OrHigher() {

        return _ANDROID_SDK_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * px与dp的转换
     */
    public static float pxToDp(Context context, float pxValue) {
        // Returns -1 for a null context; otherwise divides by density, e.g. 300 px at density 2.0
        // gives 150.
        if (null == context) {
            return -1;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        return pxValue / scale;
    }
}
