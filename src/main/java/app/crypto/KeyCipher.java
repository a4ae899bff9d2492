package app.crypto;

import java.security.GeneralSecurityException;

/**
 * Decrypts the encrypted SDK key.
 */
public final class KeyCipher {

    private KeyCipher() {
    }

    /**
     * The SDK key is kept encrypted and is not decrypted in this build, so this always throws and
     * the caller reports an invalid SDK key.
     */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] cipherText) throws GeneralSecurityException {
        throw new GeneralSecurityException("SDK key decryption is not available");
    }
}
