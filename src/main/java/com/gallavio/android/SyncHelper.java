package com.gallavio.android;

import android.content.Context;

import com.gallavio.util.AppLogger;

/**
 * Helper for the sync related settings of the application.
 */
public class SyncHelper {

    private static final String TAG_LOG = "SyncHelper";

    private final AndroidConfiguration configuration;

    public SyncHelper(Context context, AndroidConfiguration configuration, AndroidCustomization customization) {
        this.configuration = configuration;
    }

    /**
     * Brings the user's sync settings back to their defaults and saves them. Called when the user
     * data are deleted, so the next user does not inherit them.
     */
    public void reset() {
        AppLogger.info(TAG_LOG, () -> "Resetting sync settings to their defaults");
        configuration.resetToDefaults();
    }
}
