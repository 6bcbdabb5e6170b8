/*
 * Static helpers over SharedPreferences: a main file and a "random" file with matching put, get,
 * increment, contains and remove methods, plus a red-dot file and a per-package file. All but
 * getPackagePrefs use the context stored by init, so init must run before any other call, or
 * appContext is null and the call throws. Every write uses commit(), which writes to disk
 * synchronously and whose boolean result is discarded.
 */
package cn.alletia.nga.shell.stat.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Prefs {
    public static final String REDDOT_PREF_NAME = "cn.alletia.adpsdk.reddot.pref";
    private static final String PREF_NAME = "cn.alletia.adpsdk.pref";
    private static final String RANDOM_PREF_NAME = "cn.alletia.adpsdk.random.pref";
    /**
     * Set only by init; StatReporterImpl passes the application context.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    @SuppressLint({"InlinedApi"})
    public static SharedPreferences getPrefs() {
        // MODE_MULTI_PROCESS is used from Honeycomb (API 11) on, so reads reload the file when
        // another process has changed it. Older versions fall back to MODE_PRIVATE.
        return appContext.getSharedPreferences(PREF_NAME, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }

    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).commit();
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }

    public static void putFloat(String key, float value) {
        getPrefs().edit().putFloat(key, value).commit();
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static float getFloat(String key, float defaultValue) {
        return getPrefs().getFloat(key, defaultValue);
    }

    public static void incrementIfPresent(String key) {
        // -1 marks the key as absent, so a stored 4 becomes 5, a missing key stays missing, and a
        // stored -1 is also left alone.
        int val = getInt(key, -1);
        if (val != -1) {
            putInt(key, val + 1);
        }
    }

    public static void increment(String key) {
        // A missing key counts as 0, so the first call stores 1.
        putInt(key, getInt(key, 0) + 1);
    }

    public static boolean contains(String key) {
        return getPrefs().contains(key);
    }

    public static void remove(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public static void clear() {
        // Clears the main and random files only; red-dot and package preferences keep their
        // values.
        getPrefs().edit().clear().commit();
        getRandomPrefs().edit().clear().commit();
    }

    @SuppressLint({"InlinedApi"})
    public static SharedPreferences getRandomPrefs() {
        return appContext.getSharedPreferences(RANDOM_PREF_NAME, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    @SuppressLint({"InlinedApi"})
    public static SharedPreferences getRedDotPrefs() {
        return appContext.getSharedPreferences(REDDOT_PREF_NAME, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    @SuppressLint({"InlinedApi"})
    public static SharedPreferences getPackagePrefs(Context context) {
        // Uses the given context rather than appContext, so it works before init. The file is
        // named after the application's package.
        return context.getSharedPreferences(context.getApplicationContext().getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public static void putRandomInt(String key, int value) {
        getRandomPrefs().edit().putInt(key, value).commit();
    }

    public static void putRandomLong(String key, long value) {
        getRandomPrefs().edit().putLong(key, value).commit();
    }

    public static void putRandomBoolean(String key, boolean value) {
        getRandomPrefs().edit().putBoolean(key, value).commit();
    }

    public static void putRandomString(String key, String value) {
        getRandomPrefs().edit().putString(key, value).commit();
    }

    public static int getRandomInt(String key, int defaultValue) {
        return getRandomPrefs().getInt(key, defaultValue);
    }

    public static long getRandomLong(String key, long defaultValue) {
        return getRandomPrefs().getLong(key, defaultValue);
    }

    public static boolean getRandomBoolean(String key, boolean defaultValue) {
        return getRandomPrefs().getBoolean(key, defaultValue);
    }

    public static String getRandomString(String key, String defaultValue) {
        return getRandomPrefs().getString(key, defaultValue);
    }

    public static void incrementRandomIfPresent(String key) {
        // Same -1 convention as incrementIfPresent, applied to the random file.
        int val = getRandomInt(key, -1);
        if (val != -1) {
            putRandomInt(key, val + 1);
        }
    }

    public static void incrementRandom(String key) {
        putRandomInt(key, getRandomInt(key, 0) + 1);
    }

    public static boolean containsRandom(String key) {
        return getRandomPrefs().contains(key);
    }

    public static void removeRandom(String key) {
        getRandomPrefs().edit().remove(key).commit();
    }
}
