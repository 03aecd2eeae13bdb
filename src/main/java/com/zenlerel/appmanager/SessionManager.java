package com.zenlerel.appmanager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's own state across starts in SharedPreferences.
 */
public class SessionManager {

    private static final String PREF_NAME = "app_manager";
    private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";

    private SharedPreferences mPreferences;

    private SessionManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The system caches each SharedPreferences file, so a new wrapper per call reads the same one.
     */
    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    public boolean isTutorialShown() {
        return mPreferences.getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    public void setTutorialShown(boolean shown) {
        mPreferences.edit().putBoolean(KEY_TUTORIAL_SHOWN, shown).apply();
    }
}
