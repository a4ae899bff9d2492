package app.core.encoding;

import java.io.UnsupportedEncodingException;

/**
 * Base64 codec with the standard alphabet. Encoded output is padded and has no line breaks;
 * decoding also accepts line breaks and other whitespace in the input.
 */
public class Base642 {

    private Base642() {
    }

    /**
     * Encodes the bytes; the result holds the ASCII characters of the Base64 text.
     */
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text. Throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    /**
     * Decodes Base64 text and reads the decoded bytes as a string in the given charset.
     */
    public static String decode(String data, String charsetName) throws UnsupportedEncodingException {
        return new String(decode(data), charsetName);
    }
}
