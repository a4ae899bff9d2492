/*
 * Writes the reactive on/off flag into the given preferences under one key; only create builds an
 * instance.
 */
package com.gallavio.util.rx;

import android.content.SharedPreferences;

/**
 * Reactive settings of the app, kept in the configuration preferences.
 */
public class RxConfiguration {

    private static final String KEY_ENABLED = "CONF_KEY_RX_ENABLED";

    private final SharedPreferences preferences;

    private RxConfiguration(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static RxConfiguration create(SharedPreferences preferences) {
        return new RxConfiguration(preferences);
    }

    public void setEnabled(boolean enabled) {
        // apply updates the value in memory at once and saves it in the background.
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
