/*
 * Keeps one shared wrapper around a single private SharedPreferences file named
 * "ApplicationPreferences", reached through getInstance. The wrapper holds the application context
 * weakly and is rebuilt whenever a caller passes a context whose application context differs from
 * the stored one. Readers pass straight through to SharedPreferences with a caller-supplied
 * default. Each writer opens its own editor and commits one key synchronously.
 */
package com.quadavan.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;

public class AppPreferences {

    private static AppPreferences instance = null;

    private SharedPreferences preferences;

    private WeakReference<Context> contextRef;

    private AppPreferences() {

    }

    public static AppPreferences getInstance(Context context) {

        Context applicationContext = context.getApplicationContext();

        // A cleared weak reference returns null, which never equals a real application context, so
        // a collected context also forces a fresh instance.
        if (instance != null && applicationContext != instance.contextRef.get())
            instance = null;

        if (instance == null) {

            instance = new AppPreferences();

            // Holding the application context rather than the caller's context means an Activity
            // passed in is never kept by the singleton.
            instance.contextRef = new WeakReference<Context>(applicationContext);

            instance.preferences = applicationContext
                    .getSharedPreferences("ApplicationPreferences",
                            Context.MODE_PRIVATE);

        }
        return instance;
    }

    /**
     * Data storage
     */
    public long getLong(String key, long defaultValue) {

        return preferences.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {

        return preferences.getString(key, defaultValue);
    }

    public Set<String> getStringSet(String key, Set<String> defaultvalue) {

        return preferences.getStringSet(key, defaultvalue);
    }

    public boolean contains(String key) {

        return preferences.contains(key);
    }

    public boolean getBoolean(String key,
                              boolean defaultValue) {

        return preferences.getBoolean(key, defaultValue);
    }

    public Set<String> getStringSetOrEmpty(String key) {
        // Gives callers a non-null set when the key is absent, so they can iterate without a null
        // check.
        return getStringSet(key, Collections.<String>emptySet());
    }

    public void putLong(String key, long value) {
        // commit() writes to disk before returning; its success flag is dropped, so callers cannot
        // tell whether the write failed.
        preferences.edit().putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }


    public void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
