/*
 * Routes each incoming push message down one of three paths. Swrve handles it when a Swrve app id
 * is configured and the library accepts the payload. Otherwise, a message whose notification has a
 * body is shown as a native notification that opens AndroidHomeScreen. Anything else is treated as
 * a data message and passed to GcmController when it has a non-blank type. New tokens are
 * forwarded to Swrve when Swrve is enabled.
 */
package com.gallavio.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.client.controller.GcmController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.swrve.sdk.SwrvePushServiceDefault;
import com.swrve.sdk.SwrveSDK;

import java.util.Map;

public class GCMMessageListenerService extends FirebaseMessagingService {

	/**
	 * Builds a new AndroidCustomization on every check, once per message and once per token.
	 */
	private boolean isSwrveEnabled() {
		return new AndroidCustomization(getApplicationContext()).isSwrveAppIdSet();
	}

	/**
	 * Called when new FCM message is received
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Ensures AppInitializer exists before any of the paths below runs. Its return value is
		// not used.
		AppInitializer.getInstance();

		AppLogger.debug("GCMMessageListenerService", () -> "FCM Push notification received");

		// Because of the short-circuit, SwrvePushServiceDefault.handle is not called when Swrve is
		// disabled. When it returns false, the message falls through to the checks below.
		if (isSwrveEnabled() && SwrvePushServiceDefault.handle(this, message.getData())) {
			AppLogger.info("GCMMessageListenerService",
					() -> "Received remote notification. Handling it as swrve.");
		} else if (message.getNotification() != null && message.getNotification().getBody() != null) {
			AppLogger.info(
					"GCMMessageListenerService",
					() -> "Received remote notification with body: showing it as native "+
							"notification");
			showNotification(message);
		} else {
			Bundle extras = new Bundle();
			for (Map.Entry<String, String> entry : message.getData().entrySet()) {
				extras.putString(entry.getKey(), entry.getValue());
			}
			// Handle the data message
			handleDataMessage(message.getData());
		}
	}

	@Override public void onNewToken(String s) {
		super.onNewToken(s);

		if (isSwrveEnabled()) {
			SwrveSDK.setRegistrationId(s);
		}
	}

	private void showNotification(RemoteMessage remoteMessage) {
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		Bundle extras = new Bundle();
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			extras.putString(entry.getKey(), entry.getValue());
		}

		// Every data entry is copied as a string extra. CLEAR_TOP brings an existing
		// AndroidHomeScreen to the top instead of stacking another one.
		Intent resultIntent = new Intent(this, AndroidHomeScreen.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.replaceExtras(extras);
		// With request code 0 and the fixed notification id 0 used below, each new notification
		// replaces the previous one. FLAG_ONE_SHOT lets the intent fire only once.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

		String channelId =
				ChannelIdProvider.create(this, new AndroidLocalization(this))
						.getChannelId(ChannelIdProvider.Channel.FIREBASE_NOTIFICATION_CHANNEL);

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, channelId);
		notificationBuilder.setContentTitle(notification.getTitle());
		notificationBuilder.setContentText((CharSequence) notification.getBody());
		notificationBuilder.setSmallIcon(R.drawable.ic_logo_notify);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentIntent(resultPendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(0, notificationBuilder.build());
	}

	/**
	 * Handle data message
	 *
	 * @param data data map
	 */
	private void handleDataMessage(Map<String, String> data) {
		final String type = data.get("type");
		// A data message with a missing or blank type field is dropped without any log entry.
		if (StringUtils.isBlank(type)) return;
		// Handle the message by calling the controller
		GcmController.handlePushMessage(data);
	}
}
