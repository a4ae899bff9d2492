/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), which
 * is not served here. There is no push connection: a message or a new token reaches the service
 * only when something on the device starts it with an intent, action
 * "com.google.firebase.MESSAGING_EVENT" (the extras are the message, see RemoteMessage) or
 * "com.google.firebase.messaging.NEW_TOKEN" (extra "token"). The callbacks run on the thread that
 * delivers the intent. Only the members that the app calls or overrides are here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                String token = intent.getStringExtra(EXTRA_TOKEN);
                if (token != null) {
                    onNewToken(token);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for each message delivered to the service; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token is delivered; does nothing unless overridden. */
    public void onNewToken(String token) {
    }
}
