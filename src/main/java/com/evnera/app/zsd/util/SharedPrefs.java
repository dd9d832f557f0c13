/*
 * Static helpers around a named, private SharedPreferences file, where the runtime class of the
 * value or default picks the typed put or get call. Each write gets a new editor and commits it
 * before returning, so the change is on disk once the call ends.
 */
package com.evnera.app.zsd.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefs {
    /**
     * Boolean, Float, Integer and Long each map to their typed put; every other value goes to
     * putString.
     */
    public static void putValue(Context ctx, String spName, String key, Object objValue) {
        SharedPreferences sp = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (objValue instanceof Boolean) {//获取变量的类型
            edit.putBoolean(key, (Boolean) objValue);
        } else if (objValue instanceof Float) {
            edit.putFloat(key, (Float) objValue);
        } else if (objValue instanceof Integer) {
            edit.putInt(key, (Integer) objValue);
        } else if (objValue instanceof Long) {
            edit.putLong(key, (Long) objValue);
        } else {
            // Any other non-null type, such as Double, fails this cast with a ClassCastException.
            edit.putString(key, (String) objValue);
        }
        // commit writes synchronously on the calling thread, unlike apply.
        edit.commit();
    }

    /**
     * The default's class picks the getter: for example, a default of 0 is an Integer, so getInt
     * is used and 0 comes back when the key is absent.
     */
    public static Object getValue(Context ctx, String spName, String key, Object defaultObject) {
        SharedPreferences sp = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE);
        if (defaultObject instanceof Boolean) {//获取变量的类型
            return sp.getBoolean(key, (boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (float) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (int) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (long) defaultObject);
        } else if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        }
        // Reached when the default is null or not one of the five supported types.
        return null;
    }

    public static void remove(Context ctx, String spName, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(key);
        edit.commit();
    }

    public static Map<String, ?> getAll(Context ctx, String spName) {
        SharedPreferences sp = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // SharedPreferences documents that the returned map must not be modified.
        return sp.getAll();
    }

    public static void clear(Context ctx, String spName) {
        SharedPreferences sp = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Unlike the other methods, the key comes before the file name here.
     */
    public static boolean contains(Context ctx, String key, String spName) {
        SharedPreferences sp = ctx.getSharedPreferences(spName, Context.MODE_PRIVATE);
        return sp.contains(key);
    }
}
