package com.obrovio.pbike.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the user preferences, kept in the app's default SharedPreferences.
 */
public class PreferencesManager {

    private SharedPreferences mPreferences;

    private PreferencesManager(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A wrapper over the default preferences of the given context's app. The system keeps one
     * SharedPreferences per file, so every instance sees the same values.
     */
    public static PreferencesManager getInstance(Context context) {
        return new PreferencesManager(context);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void putBooleanPreference(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void removePreference(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
