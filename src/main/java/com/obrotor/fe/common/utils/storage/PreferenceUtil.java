package com.obrotor.fe.common.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static helpers over the app's default SharedPreferences, looked up from context on every call.
 */
public final class PreferenceUtil {

    /**
     * 获取Int
     *
     * @param context
     * @param key
     * @param defaultval
     * @return
     */
    public static int getSettingInt(Context context, String key, int defaultval) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns defaultval when key is absent; a key stored under another type throws
        // ClassCastException.
        return settings.getInt(key, defaultval);
    }

    /**
     * 设置Int
     *
     * @param context
     * @param key
     * @param value
     * @return
     */
    public static boolean setSettingInt(Context context, String key, int value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Each setter opens its own editor, so two calls are never applied together atomically.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        // commit() blocks until written to disk and returns false if the write failed.
        return editor.commit();
    }

    /**
     * 获取String
     *
     * @param context
     * @param key
     * @param defaultval
     * @return
     */
    public static String getSettingStr(Context context, String key, String defaultval) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns defaultval, which may be null, when key is absent.
        return settings.getString(key, defaultval);
    }

    /**
     * 设置String
     *
     * @param context
     * @param key
     * @param value
     * @return
     */
    public static boolean setSettingStr(Context context, String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key instead of storing null.
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * 获取Boolean
     *
     * @param context
     * @param key
     * @param defaultval
     * @return
     */
    public static boolean getSettingBool(Context context, String key, boolean defaultval) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(key, defaultval);
    }

    /**
     * 设置Boolean
     *
     * @param context
     * @param key
     * @param value
     * @return
     */
    public static boolean setSettingBool(Context context, String key, boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * 获取Long
     *
     * @param context
     * @param key
     * @param defaultval
     * @return
     */
    public static long getSettingLong(Context context, String key, long defaultval) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getLong(key, defaultval);
    }

    /**
     * 设置Long
     *
     * @param context
     * @param key
     * @param value
     * @return
     */
    public static boolean setSettingLong(Context context, String key, long value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

}
