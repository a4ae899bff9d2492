/*
 * On each new push token, makes sure app initialization has run for this context and registers
 * with GcmController. Only when the Facebook SDK is already initialized does it also pass the
 * current Firebase token to the Facebook app events logger.
 */
package com.gallavio.android;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.gallavio.client.controller.GcmController;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class GCMInstanceIdListenerService extends FirebaseMessagingService {

	private void logPushToken() {
		AppEventsLogger.setPushNotificationsRegistrationId(FirebaseInstanceId.getInstance().getToken());
	}

	@Override
	public void onNewToken(String token) {
		AppInitializer.getInstanceForContext(getApplicationContext());

		GcmController.register();
		if (FacebookSdk.isInitialized()) {
			logPushToken();
		}
	}
}
