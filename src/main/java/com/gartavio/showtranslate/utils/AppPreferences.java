/*
 * Wraps one private SharedPreferences file, "app_preferences", behind a shared instance used for
 * flags such as "premium". getInstance always keys the instance to the application context and
 * replaces it only when called from a different Application. Writes use apply, so a value is
 * readable at once while the disk write finishes in the background.
 */
package com.gartavio.showtranslate.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static final String PREFS = "app_preferences";
    private static AppPreferences instance;
    private final Context context;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void saveData(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void saveData(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
