/*
 * Thin wrapper over a private SharedPreferences file named after the app package. Getters return
 * the given fallback when the key is absent, and each put or remove opens its own editor and
 * applies that single change.
 */
package com.valrirel.miops.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MySP {
    private final SharedPreferences sharedPreferences;

    public final static String APP_SKIP_NEW_VERSION_AVAILABLE = "APP_SKIP_NEW_VERSION_AVAILABLE";
    public final static String LOGGED_IN_AS = "LOGGED_IN_AS";
    public final static String LOGGED_IN_AS_TEMP = "LOGGED_IN_AS_TEMP";

    public MySP(Context appContext) {
        // Using the package name as the file name means every instance built from the same app's
        // context reads and writes the same store.
        sharedPreferences = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public int getInt(String name, int fallback) {
        return sharedPreferences.getInt(name, fallback);
    }

    public boolean getBoolean(String name, boolean fallback) {
        return sharedPreferences.getBoolean(name, fallback);
    }

    public String getString(String name, String fallback) {
        return sharedPreferences.getString(name, fallback);
    }

    public void putInt(String name, int integerToSet) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(name, integerToSet);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        editor.apply();
    }

    public void putBoolean(String name, boolean booleanToSet) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, booleanToSet);
        editor.apply();
    }

    public void remove(String name) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(name);
        editor.apply();
    }

    public void putString(String name, String stringToSet) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(name, stringToSet);
        editor.apply();
    }
}
