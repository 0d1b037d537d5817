/*
 * Thin wrapper over private SharedPreferences files for reading and writing int and boolean values
 * and clearing a file. Every method treats a null filename as "my_data"; a null context makes
 * getters return the given default and writers do nothing, and the getters and putters treat an
 * empty key the same way.
 */
package com.tellabex.rgbwcontroller.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences 封装存取
 */
public class PrefsHelper {

    private static PrefsHelper instance;

    private PrefsHelper() {
    }

    public static PrefsHelper getInstance() {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 清空数据
     */
    public void clearPrefs(Context context, String filename) {
        if (context != null) {
            // A null filename falls back to the same "my_data" file the getters and putters use,
            // so clearing with null wipes their default store.
            if (filename == null) {
                filename = "my_data";
            }
            SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();//清除sp文件中内容
            // apply changes the in-memory values at once but writes to disk asynchronously, so
            // this returns before the file is persisted.
            editor.apply();
        }
    }

    /**
     * 获取 int
     */
    public int getInt(Context context, String filename, String key, int defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (filename == null) {
            filename = "my_data";
        }
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return context.getSharedPreferences(filename, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * 获取 boolean
     */
    public boolean getBoolean(Context context, String filename, String key, boolean defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (filename == null) {
            filename = "my_data";
        }
        // Same defaulting as getInt; a non-boolean stored under the key throws ClassCastException.
        return context.getSharedPreferences(filename, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /**
     * 存储 int
     */
    public void putInt(Context context, String filename, String key, int value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        if (filename == null) {
            filename = "my_data";
        }
        SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        // Asynchronous commit: a getInt right after sees the new value, but a process kill before
        // the disk write can lose it.
        editor.apply();
    }

    /**
     * 存储 boolean
     */
    public void putBoolean(Context context, String filename, String key, boolean value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        if (filename == null) {
            filename = "my_data";
        }
        SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        // Same asynchronous persistence as putInt.
        editor.apply();
    }
}
