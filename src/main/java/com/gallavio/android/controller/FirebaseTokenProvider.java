/*
 * Supplies the push token for ContentReader by asking Firebase Instance ID for the current token,
 * and logs each request.
 */
package com.gallavio.android.controller;

import com.gallavio.platform.ContentReader;
import com.gallavio.util.AppLogger;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class FirebaseTokenProvider
        implements ContentReader {

    @Override
    public String getPushToken() throws IOException {
        AppLogger.debug("AndroidGoogleCloudMessagingTokenProvider",
                "Retrieving firebase token");
        // getToken() returns null while no token has been generated yet.
        return FirebaseInstanceId.getInstance().getToken();
    }
}
