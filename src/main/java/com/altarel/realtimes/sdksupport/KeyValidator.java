/*
 * Declares key validation as validate, isValid and requireValidKey, and picks which implementation
 * create returns based on Build.FINGERPRINT.
 */
package com.altarel.realtimes.sdksupport;

import android.content.Context;

public abstract class KeyValidator {
    public abstract boolean validate();

    public abstract boolean isValid();

    public abstract void requireValidKey();

    public static KeyValidator create(Context context, String certificate) {
        // A null fingerprint yields NoOpKeyValidator, and the certificate is ignored.
        if (android.os.Build.FINGERPRINT == null) {
            return new NoOpKeyValidator();
        } else {
            return new SdkKeyValidator(context, certificate);
        }
    }
}
