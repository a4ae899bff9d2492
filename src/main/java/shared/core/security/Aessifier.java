package shared.core.security;

import java.security.GeneralSecurityException;

import framework.base.crypto.AesCrypto;

/**
 * Encrypts and decrypts stored text with the app's AES key (see AesCrypto).
 */
public final class Aessifier {

    private Aessifier() {
    }

    public static String aessify(String value) throws GeneralSecurityException {
        return AesCrypto.encrypt(value);
    }

    public static String unaessify(String value) throws GeneralSecurityException {
        return AesCrypto.decrypt(value);
    }
}
