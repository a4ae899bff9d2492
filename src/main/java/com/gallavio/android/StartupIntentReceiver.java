/*
 * On any received broadcast, starts app initialization for the given context on a new background
 * thread and returns immediately.
 */
package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Start the initialization in the background
        new Thread(() -> AppInitializer.getInstanceForContext(context)).start();
    }
}
