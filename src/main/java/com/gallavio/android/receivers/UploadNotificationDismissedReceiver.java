/*
 * Records that the upload notification was dismissed, and lets other code ask whether that
 * dismissal is still recent or clear it. Each static helper wraps the store taken from the
 * application controller's notifier in a new UploadDismissalExpiry, so nothing is cached in the
 * receiver. Any broadcast with a non-null intent marks the dismissal.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.dal.DismissalExpiry;
import com.gallavio.dal.UploadDismissalExpiry;

import app.store.Store;

public class UploadNotificationDismissedReceiver extends BroadcastReceiver {

    public static boolean isDismissed() {
        return UploadNotificationDismissedReceiver.getDismissStore().isDismissedRecently();
    }

    private static DismissalExpiry getDismissStore() {
        return UploadDismissalExpiry.create(getStore());
    }

    public static void resetDismissed() {
        getDismissStore().clearDismissal();
    }

    public static void markDismissed() {
        getDismissStore().markDismissed();
    }

    private static Store getStore() {
        // The store is looked up again on every call, so these helpers need the application
        // controller to be available whenever they run.
        return (AppInitializer.getInstance()
                .getController()
                .getNotifier());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            UploadNotificationDismissedReceiver.markDismissed();
        }
    }
}
