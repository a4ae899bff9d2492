/*
 * Handles taps on upload transfer notifications. It takes the TransferViewIntent from the
 * EXTRA_VIEW_INTENT extra and publishes it through TransferNotificationManager2, which opens the
 * app for that transfer, after making sure the application singleton exists.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.widget.notification.TransferNotificationManager2;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.TransferViewIntent;

import java.io.Serializable;

public class UploadTransferViewIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(null != intent && intent.hasExtra("EXTRA_VIEW_INTENT")) {
            Serializable extra = intent.getSerializableExtra("EXTRA_VIEW_INTENT");
            // Broadcasts without the extra, or whose extra is another Serializable type, are
            // ignored without any logging.
            if (extra instanceof TransferViewIntent) {
                // rebuild the intent and send it to the UploadTransferNotificationManager to take care of app opening
                TransferViewIntent viewIntent = (TransferViewIntent)extra;
                AppInitializer.getInstance();
                TransferNotificationManager2 transferNManager = TransferNotificationManager2
                		.getInstance(context, Controller.getInstance().getConfiguration());
                // Uses publishTransferViewIntent, where the download receiver uses
                // TransferNotificationManager.post, so the two transfer directions go to different
                // managers.
                transferNManager.publishTransferViewIntent(viewIntent);
            }
        }
    }
}
