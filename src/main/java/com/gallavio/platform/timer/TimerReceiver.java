package com.gallavio.platform.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.util.AppLogger;

public class TimerReceiver extends BroadcastReceiver {

    /**
     * Passes each broadcast to the IntentTimerHandler singleton, which runs the runnable stored
     * under the ACTION_ID extra.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("TimerReceiver", "Intent Received - Run corresponding action");
        }
        IntentTimerHandler.getInstance().handleIntent(intent);
    }

}
