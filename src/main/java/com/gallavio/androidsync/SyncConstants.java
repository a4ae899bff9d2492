package com.gallavio.androidsync;

import com.gallavio.client.controller.SdkKeyParts;

/**
 * The encrypted keys of the app, each as three Base64 parts: the cipher key, the IV and the
 * cipher text. The parts are put in by the release build; this source tree carries none, so
 * decrypting them fails and the features that need them report an invalid key.
 */
public final class SyncConstants {

    /** The three Base64 parts of an encrypted value */
    public static final class KeyParts {
        public final String first;
        public final String second;
        public final String third;

        public KeyParts(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /** The OAuth2 client id */
    public static final KeyParts firstController = new KeyParts("", "", "");

    /** The key of the stories SDK */
    public static final SdkKeyParts secondController = new SdkKeyParts("", "", "");

    /** The OAuth2 client secret */
    public static final KeyParts thirdController = new KeyParts("", "", "");

    private SyncConstants() {
    }
}
