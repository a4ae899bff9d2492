/*
 * Stand-in for Firebase Remote Config's settings (com.google.firebase:firebase-config), which is
 * not served here. The app builds it with no options, so it carries none. Only the members that
 * the app calls are here.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public Builder() {
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
