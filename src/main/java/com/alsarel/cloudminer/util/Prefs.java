/*
 * Wraps the app-private "prefs" SharedPreferences file. setInt stores an int through apply, which
 * returns at once and writes asynchronously.
 */
package com.alsarel.cloudminer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences, such as "clicks".
 */
public class Prefs {
    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
