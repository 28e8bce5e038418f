/*
 * Keeps a blackbox code and a log file name in a private shared-preferences file through static
 * accessors. `loadSharedData` must be called before any getter or setter, because `preferences`
 * stays null until then and every accessor dereferences it.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedCache {
    private static final String PREFS_NAME = "PREFS_FAST_TAXI_DEBUG";
    private static SharedPreferences preferences;
    private static final String XN_CODE_KEY = "XNCODE_FOR_BLACKBOX";
    private static final String LOG_FILE_NAME_KEY = "LOG_FILE_NAME"; //log filename

    public static void loadSharedData(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getXnCodeForBlackBox() {
        // Returns the fixed default when no code has been saved yet.
        return preferences.getString(XN_CODE_KEY, "6666");
    }

    public static void setXnCodeForBlackBox(String s) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(XN_CODE_KEY, s);
        // `apply` writes to disk in the background, though the new value is readable at once.
        edit.apply();
    }

    public static String getLogFileName() {
        // Returns an empty string when no name has been saved.
        return preferences.getString(LOG_FILE_NAME_KEY, "");
    }

    public static void setLogFileName(String value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(LOG_FILE_NAME_KEY, value);
        edit.apply();
    }
}
