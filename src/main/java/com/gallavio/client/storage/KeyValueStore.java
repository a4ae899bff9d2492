package com.gallavio.client.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallavio.platform.PlatformEnvironmentHolder;
import com.gallavio.platform.PlatformEnvironmentImpl;

/**
 * A named store of string values by string key, kept in the application's private preferences
 * file of the same name, so its values survive a restart.
 */
public class KeyValueStore {

    private final SharedPreferences preferences;
    private final boolean synchronous;

    /**
     * @param name the name of the store
     * @param synchronous true to write each change to storage before put and clear return, false
     *                    to write it in the background
     */
    public KeyValueStore(String name, boolean synchronous) {
        Context context = ((PlatformEnvironmentImpl) PlatformEnvironmentHolder.getEnvironment()).getContext();
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.synchronous = synchronous;
    }

    /**
     * Stores the value under the key, replacing any previous one.
     */
    public void put(String key, String value) {
        write(preferences.edit().putString(key, value));
    }

    /**
     * @return the value stored under the key, or null if there is none
     */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Removes every key of the store.
     */
    public void clear() {
        write(preferences.edit().clear());
    }

    private void write(SharedPreferences.Editor editor) {
        if (synchronous) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
