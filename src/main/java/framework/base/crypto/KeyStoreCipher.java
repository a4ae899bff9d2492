package framework.base.crypto;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts stored values with AES under a key that the Android key store generates for this
 * installation and never lets out. The result is Base64 text holding the IV followed by the
 * ciphertext. AesCrypto and LegacyCrypto are its two formats.
 */
final class KeyStoreCipher {

    /**
     * Makes the cipher's parameters from the IV at the start of the encrypted bytes.
     */
    interface IvSpec {
        AlgorithmParameterSpec fromInput(byte[] in, int ivLength);
    }

    private static final String KEY_STORE = "AndroidKeyStore";

    private final String keyAlias;
    private final String transformation;
    private final String blockMode;
    private final String padding;
    private final int keySize;
    private final int ivLength;
    private final IvSpec ivSpec;

    KeyStoreCipher(String keyAlias, String transformation, String blockMode, String padding,
                   int keySize, int ivLength, IvSpec ivSpec) {
        this.keyAlias = keyAlias;
        this.transformation = transformation;
        this.blockMode = blockMode;
        this.padding = padding;
        this.keySize = keySize;
        this.ivLength = ivLength;
        this.ivSpec = ivSpec;
    }

    String encrypt(String value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
        return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws when the text was not made by encrypt with this installation's key.
     */
    String decrypt(String value) throws GeneralSecurityException {
        byte[] in = android.util.Base64.decode(value, android.util.Base64.NO_WRAP);
        if (in.length <= ivLength) {
            throw new GeneralSecurityException("Encrypted value too short");
        }
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), ivSpec.fromInput(in, ivLength));
        byte[] plain = cipher.doFinal(in, ivLength, in.length - ivLength);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * The key is made on first use. Key store keys for AES exist from Android 6.0; on older
     * releases this throws.
     */
    private synchronized SecretKey getKey() throws GeneralSecurityException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new GeneralSecurityException("No key store AES keys before Android 6.0");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            if (keyStore.containsAlias(keyAlias)) {
                return ((KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, null)).getSecretKey();
            }
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(blockMode)
                .setEncryptionPaddings(padding)
                .setKeySize(keySize)
                .build());
        return generator.generateKey();
    }
}
