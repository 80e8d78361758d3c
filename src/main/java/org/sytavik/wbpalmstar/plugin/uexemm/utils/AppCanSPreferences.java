/*
 * Stores and reads single values in named, app-private SharedPreferences files. Each call opens
 * the file by name, so callers share state only through the same fileName and key. The writes use
 * commit, which finishes the write before returning.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppCanSPreferences {
    public static void putString(Context context, String fileName, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // A null or empty key makes the put a silent no-op, so nothing is stored and no error is
        // raised.
        if (!TextUtils.isEmpty(key)) {
            sp.edit().putString(key, value).commit();
        }
    }

    public static void putLong(Context context, String fileName, String key, Long value) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(key)) {
            sp.edit().putLong(key, value).commit();
        }
    }

    public static void putBoolean(Context context, String fileName, String key, Boolean value) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(key)) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    public static String getString(Context context, String fileName, String key) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // A missing key yields "" rather than null. Callers that need to detect absence should use
        // the overload that takes a default.
        return sp.getString(key, "");
    }

    public static String getString(Context context, String fileName, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String fileName, String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static long getLong(Context context, String fileName, String key, long defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    public static void remove(Context context, String fileName, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                fileName, Context.MODE_PRIVATE).edit();
        // Unlike the put methods, remove does not check the key for emptiness before editing.
        editor.remove(key);
        editor.commit();
    }
}
