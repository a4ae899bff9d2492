/*
 * Handles taps on download transfer notifications. It takes the TransferViewIntent carried in the
 * EXTRA_VIEW_INTENT extra and posts it to the TransferNotificationManager, which opens the app for
 * that transfer, after first making sure the application singleton exists.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.widget.notification.TransferNotificationManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.TransferViewIntent;

import java.io.Serializable;

public class DownloadTransferViewIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(null != intent && intent.hasExtra("EXTRA_VIEW_INTENT")) {
            Serializable extra = intent.getSerializableExtra("EXTRA_VIEW_INTENT");
            // A missing extra, or an extra of some other Serializable type, makes the broadcast a
            // silent no-op.
            if (extra instanceof TransferViewIntent) {
                // rebuild the intent and send it to the TransferNotificationManager to take care of app opening
                TransferViewIntent viewIntent = (TransferViewIntent)extra;
                AppInitializer.getInstance();
                // The manager is fetched with the controller's configuration, so the controller
                // must be reachable once the app is initialised.
                TransferNotificationManager transferNManager =
                        TransferNotificationManager.getInstance(context, Controller.getInstance().getConfiguration());
                transferNManager.post(viewIntent);
            }
        }
    }
}
