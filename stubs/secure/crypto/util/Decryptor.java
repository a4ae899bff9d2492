/*
 * Stand-in for the decryption library that AndroidCustomization calls for the OAuth2 client id and
 * secret. The library and its key are not here and the values stay encrypted, so it decrypts
 * nothing: every call is refused, and the caller reports the value as invalid.
 */
package secure.crypto.util;

import java.security.GeneralSecurityException;

public final class Decryptor {

    private Decryptor() {
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        throw new GeneralSecurityException("No decryption key in this build");
    }
}
