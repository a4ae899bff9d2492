package framework.base.crypto;

import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;

/**
 * The older format of stored credentials: AES-CBC with PKCS#7 padding under its own key store
 * key. The result is Base64 text holding the 16-byte IV followed by the ciphertext. New values are
 * written with AesCrypto.
 */
public final class LegacyCrypto {

    private static final KeyStoreCipher CIPHER = new KeyStoreCipher("credentials_legacy_key",
            "AES/CBC/PKCS7Padding", KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_PKCS7,
            128, 16, (in, ivLength) -> new IvParameterSpec(in, 0, ivLength));

    private LegacyCrypto() {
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
