/*
 * Stand-in for the Adjust attribution SDK (com.adjust.sdk:adjust-android), which is not served
 * here. It keeps the configuration and counts sessions (a resume after a pause starts one) in
 * memory and writes to the Android log at debug level when asked; nothing is sent over the
 * network. Only the members that the app calls are here.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static boolean resumed;
    private static int sessionCount;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (adjustConfig == null || adjustConfig.appToken == null || adjustConfig.appToken.isEmpty()) {
            Log.e(TAG, "missing config or app token, not started");
            return;
        }
        config = adjustConfig;
        log("started for " + adjustConfig.environment + " (stand-in: recorded locally)");
    }

    public static synchronized void onResume() {
        if (config == null || resumed) {
            return;
        }
        resumed = true;
        sessionCount++;
        log("session " + sessionCount + " resumed");
    }

    public static synchronized void onPause() {
        if (config == null || !resumed) {
            return;
        }
        resumed = false;
        log("session " + sessionCount + " paused");
    }

    /** Stand-in only: the sessions counted so far in this process. */
    public static synchronized int getSessionCount() {
        return sessionCount;
    }

    private static void log(String message) {
        if (config != null && config.logLevel == LogLevel.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
