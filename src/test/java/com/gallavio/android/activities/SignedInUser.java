package com.gallavio.android.activities;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapi.auth.UserCredentials;

/** Leaves the configuration as the login screen leaves it after a successful login, for the tests of a signed-in user. */
public final class SignedInUser {

    private SignedInUser() {
    }

    public static Configuration signIn() {
        return signIn("https://sapi.example.test");
    }

    public static Configuration signIn(String serverUrl) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setBrowserUrl(serverUrl);
        configuration.createCredentialsProvider().setCredentials(new UserCredentials("alice", "secret", null));
        configuration.setCredentialsDirty(false);
        configuration.setTermsAccepted(true);
        configuration.setTermsCheckedAt(System.currentTimeMillis());
        configuration.setEmailRequestPending(false);
        configuration.save();
        return configuration;
    }
}
