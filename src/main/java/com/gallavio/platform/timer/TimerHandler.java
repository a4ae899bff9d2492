package com.gallavio.platform.timer;

import android.content.Context;

import com.gallavio.util.AppLogger;

/**
 * Abstract class for handling timers in a specific way
 */
public abstract class TimerHandler {

    private static Boolean useIntentTimer;

    /**
     * Get the singleton instance of the timer to be used in Android
     */
    public static synchronized TimerHandler getInstance() {
        // init must be called before getInstance; until then this logs an error and returns null.
        if (useIntentTimer == null) {
            AppLogger.error("AndroidTimerHandler", "Fatal error: uninitialized TimerHandler");
            return null;
        }

        if (useIntentTimer) {
            return IntentTimerHandler.getInstance();
        }
        else {
            return CautiousTimerHandler.getInstance();
        }
    }

    /**
     * Specific init method to initialize the timer with the correct type
     */
    public static void init(Context context, boolean useIntentTimer) {
        TimerHandler.useIntentTimer = useIntentTimer;
        // The flag is set before getInstance so that the matching subclass singleton gets
        // initialized.
        TimerHandler.getInstance().initialize(context);
    }

    public void initialize(Context context) {
    }

}
