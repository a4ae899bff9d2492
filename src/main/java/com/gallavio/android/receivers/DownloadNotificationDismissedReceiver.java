/*
 * Records that the download notification was dismissed, and lets other code ask whether that
 * dismissal is still recent or clear it. Each static helper builds a new DismissalExpiry over the
 * store taken from the application controller's notifier. The receiver keeps no state of its own,
 * and every broadcast with a non-null intent counts as a dismissal.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.dal.DismissalExpiry;
import com.gallavio.dal.DownloadDismissedTimestamp;

import app.store.Store;

public class DownloadNotificationDismissedReceiver extends BroadcastReceiver {

    public static boolean isDismissed() {
    	return getDismissStore().isDismissedRecently();
    }

    private static DismissalExpiry getDismissStore() {
    	return DownloadDismissedTimestamp.create(getStore());
    }

    public static void resetDismissed() {
    	getDismissStore().clearDismissal();
    }

	public static void markDismissed() {
		getDismissStore().markDismissed();
	}

	private static Store getStore() {
		return AppInitializer.getInstance()
			.getController()
			.getNotifier();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        if (null != intent) {
        	markDismissed();
        }
	}
}
