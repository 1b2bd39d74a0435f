/*
 * Static helpers with no state: each call opens the "data_cache" file, and a save replaces the
 * whole JSON under its key, so callers read a list, change it and save it back as one value.
 */
package com.gartavio.showtranslate.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Keeps any model as Gson JSON in the app's private cache preferences, one entry per key.
 */
public class DataUtil {
    private static final String PREFS = "data_cache";

    /**
     * Returns what was saved under key, or null when nothing was.
     */
    public static <T> T getAnyModelCache(Type type, String key, Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        if (json == null) {
            return null;
        }
        // The type must match what was saved under the key.
        return new Gson().fromJson(json, type);
    }

    public static void saveAnyModelCache(Object model, String key, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, new Gson().toJson(model)).apply();
    }
}
