/*
 * Reads and writes strings in named, app-private SharedPreferences files through
 * AppGlobals.appContext, which must be set before any call.
 */
package com.ev.vision.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsUtils {

    private static SharedPreferences getPrefs(String name) {
        Context context = AppGlobals.appContext;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void saveString(String name, String key, String value) {
        // A null key is dropped silently. apply writes to disk in the background, but the new
        // value is visible to readers at once.
        if (key == null) return;
        SharedPreferences prefs = getPrefs(name);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String name, String key) {
        SharedPreferences prefs = getPrefs(name);
        try {
            // A missing key reads as "". A non-string value under the key throws
            // ClassCastException, which also yields "".
            return prefs.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getConfigString(String key, String defaultValue) {
        // Reads from hooah_file, the same file where RemoteConfig saves its buckets.
        SharedPreferences prefs = getPrefs("hooah_file");
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

}
