package com.altarel.realtimes;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.realtimes.internal.StreamCodecs;
import com.altarel.realtimes.sdksupport.SignatureProxy;
import com.altarel.util.RtLogger;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The Signature class represents a compact 64-bit signature of
 * a media item image / frame data.
 */
public class Signature implements Serializable {
    private static final long serialVersionUID = 1L;
    private String mCompactString;    //base64 encoded & compact form of the signature
    private byte[] mBytes; //binary byte-array form of the signature
    private boolean mIsDummySignature; // if not set, assume real signature

    /**
     * Construct a Signature from the compact base64 string of signature
     *
     * @param input signature in compact format
     */
    public Signature(String input) {
        // Twelve base64 characters hold 72 bits, enough for the 8-byte signature. Any other length
        // is rejected before decoding.
        if (input == null || input.length() != 12) {
            throw new IllegalArgumentException("Empty or invalid input");
        }

        mCompactString = input;
        try {
            // prefer URL safe variant
            mBytes = StreamCodecs.decodeBase64Url(mCompactString);
        } catch (IllegalArgumentException e) {
            // fall back on standard base64
            mBytes = StreamCodecs.decodeBase64(mCompactString);
        }

        // Pads or truncates the decoded bytes to 8. When that happens the compact string is
        // re-encoded, so it may differ from the input.
        normalizeBytes();
        mIsDummySignature = false;
    }

    /**
     * Construct a Signature from array of bytes
     *
     * @param bytes array of bytes
     */
    public Signature(byte[] bytes) {
        // A null or wrong-length array is rejected. The array is stored without copying, so later
        // changes by the caller change this signature.
        this(bytes, false);
    }

    /**
     * Construct a Signature from array of bytes - for possibly dummy signatures
     *
     * @param bytes         array of bytes
     * @param isDummySignature whether the signature is meant to be dummy by design
     */
    public Signature(byte[] bytes, boolean isDummySignature) {
        if (bytes == null || bytes.length != 8) {
            throw new IllegalArgumentException();
        }
        mBytes = bytes;
        mIsDummySignature = isDummySignature;
    }

    /*
    * Private helpers
    */

    private boolean isZero(byte[] v) {
        for (int i = 0; i < v.length; i++) {
            if (v[i] != 0)
                return false;
        }
        return true;
    }

    private static int hammingDistance(byte[] a, byte[] b) {
        long lv1 = 0;
        long lv2 = 0;
        // Packs the 8 bytes big-endian into a long so bitCount of the XOR counts the differing
        // bits, from 0 to 64. Both arrays must have at least 8 bytes.
        for (int i = 0; i < 8; i++) {
            long b1 = (0xff & ((long) a[i]));
            b1 <<= (8 * (7-i));

            lv1 |= b1;

            long b2 = (0xff & ((long) b[i]));
            b2 <<= (8 * (7-i));

            lv2 |= b2;
        }
        return Long.bitCount(lv1 ^ lv2);
    }

    private int threshold(long timeDiffMillis) {
        return AppConfigProvider.getAppConfig().getSimilarityThreshold(timeDiffMillis);
    }

    /*
     * Public
     */

    public SignatureProxy toProxy() {
        return new SignatureProxy(mBytes);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Signature)) {
            return false;
        }
        Signature other = (Signature) obj;
        // Equality and hashCode depend only on the bytes. The dummy flag is ignored, so a dummy
        // and a real signature with equal bytes are equal.
        return Arrays.equals(this.mBytes, other.mBytes);
    }

    /**
     * Get signature compact string (base64 encoded)
     */
    public String getCompactString() {
        if (mCompactString == null) {
            // Computed lazily for signatures built from bytes. Encoding 8 bytes in URL-safe base64
            // gives 12 characters.
            mCompactString = StreamCodecs.encodeBase64Url(mBytes);
        }
        return mCompactString;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.mBytes);
        return result;
    }

    @Override
    public String toString() {
        String result;

        if (this.mBytes == null) {
            result = null;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : mBytes) {
                // Each byte becomes 8 zero-padded binary digits, so 8 bytes give a 64-character
                // string. For example, 5 becomes "00000101".
                stringBuilder.append(
                        String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0')
                );
            }
            result = stringBuilder.toString();
        }

        return result;
    }

    public static Signature fromProxy(SignatureProxy proxy) {
        if (proxy == null) {
            return null;
        }
        // Signatures restored from a proxy are always marked as non-dummy.
        return new Signature(proxy.getBytes());
    }

    private void normalizeBytes() {
        final int desiredLength = 8;
        if (mBytes.length != desiredLength) {
            mBytes = Arrays.copyOf(mBytes, desiredLength);
            mCompactString = StreamCodecs.encodeBase64Url(mBytes);
        }
    }

    public boolean isSimilarTo(Signature other, long timeDiffMillis) {
        if (!(other instanceof Signature)) {
            return false;
        }

        // Dummy or all-zero signatures are never similar to anything, including an identical
        // signature.
        if (other.mIsDummySignature || this.mIsDummySignature || this.isZero(mBytes) || this.isZero(other.mBytes)) {
            RtLogger.debug("RP-VideoCuration", "One of signatures is default or dummy!!!");
            return false;
        }

        float hammingDist = hammingDistance(this.mBytes, other.mBytes);
        float threshold = threshold(timeDiffMillis);

        // The comparison is strict, so a distance equal to the threshold is not similar.
        return hammingDist < threshold;
    }
}
