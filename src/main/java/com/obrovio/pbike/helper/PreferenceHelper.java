/*
 * Reads, writes and removes the one boolean stored under the intro key through the
 * PreferencesManager instance for the context.
 */
package com.obrovio.pbike.helper;

import android.content.Context;

import com.obrovio.pbike.manager.PreferencesManager;

/**
 * Preference helper class.
 *
 */
public class PreferenceHelper {

    //  User preferences keys
    private static String PREFERENCE_INTRO = "prefIntro";

    //  Get user preferences
    public static boolean getIntroValue(Context context) {
        // Returns false when the key has never been set or has been removed.
        return PreferencesManager.getInstance(context).getBooleanPreference(PREFERENCE_INTRO, false);
    }

    //  Set user preferences
    public static void setIntroValue(Context context, boolean value) {
        PreferencesManager.getInstance(context).putBooleanPreference(PREFERENCE_INTRO, value);
    }

    public static void removeIntroValue(Context context) {
        // After removal, getIntroValue falls back to its false default.
        PreferencesManager.getInstance(context).removePreference(PREFERENCE_INTRO);
    }
}
