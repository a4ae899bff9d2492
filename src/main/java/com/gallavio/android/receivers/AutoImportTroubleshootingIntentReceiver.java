/*
 * Handles auto-import troubleshooting broadcasts. For any non-null intent, it first makes sure the
 * application singleton exists, then passes the intent unchanged to the troubleshooting notifier
 * singleton.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingNotifier;

public class AutoImportTroubleshootingIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(null != intent) {
            // pass the intent to the TroubleShootingNotifier
            AppInitializer.getInstance();
            TroubleShootingNotifier.getInstance().handleIntent(intent);
        }
    }
}
