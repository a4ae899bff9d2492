package framework.base.crypto;

import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;

import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts stored values with AES-GCM under a key that the Android key store generates for this
 * installation and never lets out. The result is Base64 text holding the 12-byte IV followed by
 * the ciphertext. Where the key store has no AES keys (before Android 6.0) it throws and the
 * callers keep the value unencrypted.
 */
public final class AesCrypto {

    private static final KeyStoreCipher CIPHER = new KeyStoreCipher("credentials_aes_key",
            "AES/GCM/NoPadding", KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE,
            256, 12, (in, ivLength) -> new GCMParameterSpec(128, in, 0, ivLength));

    private AesCrypto() {
    }

    public static String encrypt(String value) throws GeneralSecurityException {
        return CIPHER.encrypt(value);
    }

    /**
     * Throws when the text was not made by encrypt with this installation's key.
     */
    public static String decrypt(String value) throws GeneralSecurityException {
        return CIPHER.decrypt(value);
    }
}
