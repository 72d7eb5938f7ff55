/*
 * Each call fetches the one preferences file through getPreferences with the Context it is given,
 * so the lazily made singleton keeps no Context of its own. Each setter opens its own editor and
 * commits it synchronously, so several puts in a row mean several separate writes.
 */
package com.mirero.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the app in the preferences file "wanda-customer-common", the same file
 * GpsManager writes lat and lng to. Writes are committed at once; the calls are safe from
 * background threads.
 */
public class DataStorage {

    private static final String FILE_NAME = "wanda-customer-common";
    private static DataStorage dataStorage;

    public static synchronized DataStorage getInstance() {
        if (dataStorage == null) {
            dataStorage = new DataStorage();
        }
        return dataStorage;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is missing.
     */
    public String getString(Context context, String key) {
        // A key written through putInt makes this throw ClassCastException, as SharedPreferences
        // does on a type mismatch; the same holds for getInt on a string key.
        return getPreferences(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * 0 when the key is missing.
     */
    public int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }
}
