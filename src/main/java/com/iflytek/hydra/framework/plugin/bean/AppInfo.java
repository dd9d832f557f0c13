/*
 * Reads the app's label, package name and version from PackageManager into a value object. It then
 * renders that object as a JSON object with four fixed keys.
 */
package com.iflytek.hydra.framework.plugin.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's name, package and version, for the page (BasePlugin.getAppInfo).
 */
public class AppInfo {
    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;

    public static AppInfo getDefaultAppInfo(Context context) {
        AppInfo info = new AppInfo();
        info.packageName = context.getPackageName();
        // String.valueOf always yields text, so a null label would become "null" instead of a null
        // appName.
        info.appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        try {
            // If looking up its own package fails, versionName stays null and versionCode stays 0,
            // while name and package are still returned.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(info.packageName, 0);
            info.versionName = packageInfo.versionName;
            info.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return info;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // put only throws for a null key or a non-finite number, and none can occur here, so
            // the catch never fires; a null value such as a missing versionName simply leaves that
            // key out.
            json.put("appName", appName);
            json.put("packageName", packageName);
            json.put("versionName", versionName);
            json.put("versionCode", versionCode);
        } catch (JSONException ignore) {
        }
        return json;
    }
}
