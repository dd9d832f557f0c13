/*
 * Captures the device's maker, model, Android release, API level and display size in pixels. It
 * then serializes them as JSON that always carries platform "android".
 */
package com.iflytek.hydra.framework.plugin.bean;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and its system, for the page (BasePlugin.getDeviceInfo).
 */
public class DeviceInfo {
    private String manufacturer;
    private String model;
    private String osVersion;
    private int sdkVersion;
    private int screenWidth;
    private int screenHeight;

    public static DeviceInfo getDefaultDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.manufacturer = Build.MANUFACTURER;
        info.model = Build.MODEL;
        info.osVersion = Build.VERSION.RELEASE;
        info.sdkVersion = Build.VERSION.SDK_INT;
        // The size is read once when the method runs, from the context's current display metrics,
        // so a later rotation is not reflected in this object.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.screenWidth = metrics.widthPixels;
        info.screenHeight = metrics.heightPixels;
        return info;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // The platform key is constant, and the other keys mirror the captured fields one to
            // one.
            json.put("platform", "android");
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            json.put("osVersion", osVersion);
            json.put("sdkVersion", sdkVersion);
            json.put("screenWidth", screenWidth);
            json.put("screenHeight", screenHeight);
        } catch (JSONException ignore) {
        }
        return json;
    }
}
