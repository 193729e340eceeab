/*
 * Thin wrapper over the app's private "GeoFence" SharedPreferences file, with typed getters and
 * setters keyed by the constants here or any caller string. Reads fall back to false, 0 or null
 * when a key is missing, and every write goes through apply, so it returns before the change
 * reaches disk.
 */
package com.veltevex;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String GEO_FENCE = "GeoFence";
    public static final String LAST_ALARM_25 = "lastAlarm25";
    public static final String LAST_ALARM_50 = "lastAlarm50";
    public static final String LAST_INSIDE_ALARM = "lastInsideAlarm";
    public static final String SHOW_DISTANCE = "showDistance";
    public static final String USERNAME = "username";
    public static final String KML_INFO = "kmlInfo";
    private SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(GEO_FENCE, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        // Missing keys read as false; use the two-argument form when true should be the default.
        return preferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public long getLong(String key) {
        // Returns 0 for a missing key, so callers cannot tell a stored 0 from an absent key.
        return preferences.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
