/*
 * Registers the device's push token with the server and filters incoming push messages by
 * recipient. Registration clears the stored token first, fetches a new one from the platform push
 * provider, sends it through ProfileHelper and saves it to the configuration only after the send
 * succeeds, so a failed fetch or send leaves no token stored. Messages addressed to another user
 * are dropped; the rest become a handler from PushHandlerFactory that runs at once.
 */
package com.gallavio.client.controller;

import com.gallavio.client.controller.push.PushHandlerFactory;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.Map;

public class GcmController {

    /**
     * A message with no userId counts as meant for this user; otherwise the userId must equal the
     * configured username exactly.
     */
    private static boolean isForCurrentUser(String userId) {
        if (userId == null) {
            AppLogger.debug(TAG, () -> "we got a message without a recipient, assuming it's ok.");
            return true;
        }
        return userId.equals(Controller.getInstance().getConfiguration().getUsername());
    }

    private static void saveToken(String token) {
        AppLogger.debug(TAG, () -> "Saving token to config ");
        Controller.getInstance().getConfiguration().setGcmToken(token);
    }

    protected static void clearToken() {
        saveToken(null);
    }

    private final static String TAG = "GCMController";

    public static void register() {
        ProfileHelper hlp = new ProfileHelper(Controller.getInstance());
        registerToken(hlp);
    }

    protected static void registerToken(ProfileHelper hlp) {
        clearToken();
        try {
            String newToken = fetchToken();
            if(sendTokenToServer(newToken, hlp)) {
                saveToken(newToken);
            }
        } catch (IOException e) {
            AppLogger.info(TAG, () -> "Unable to retrieve GCM token");
        }
    }

    /**
     * Any exception from the server call is logged and becomes false, so registerToken does not
     * save the token.
     */
    protected static boolean sendTokenToServer(String newToken, ProfileHelper hlp) {
        try {
            hlp.sendTokenToServer(newToken);
            return true;
        } catch (Exception e) {
            AppLogger.info(TAG, () -> "Unable to send GCM token to server");
        }
        return false;
    }

    protected static String fetchToken() throws IOException {
        return PlatformLocator.getPushTokenProvider().getPushToken();
    }

    public static void handlePushMessage(Map<String, ?> msg) {
        AppLogger.info(TAG, () -> "Handling push message with map " + msg);
        String userId = (String)msg.get("userId");
        if(!isForCurrentUser(userId)) {
            AppLogger.debug(TAG, () ->"The message is for another user, discarding it");
            return;
        }
        PushHandlerFactory.create(msg).run();
    }

}
