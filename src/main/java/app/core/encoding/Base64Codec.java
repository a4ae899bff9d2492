package app.core.encoding;

/**
 * Base64 codec with the standard alphabet and padding, working on strings.
 */
public class Base64Codec {

    private Base64Codec() {
    }

    /**
     * Encodes the bytes. With lineBreaks the text is split into lines of 76 characters, as in
     * MIME; without it the text is one line.
     */
    public static String encode(byte[] data, boolean lineBreaks) {
        int flags = lineBreaks ? android.util.Base64.CRLF : android.util.Base64.NO_WRAP;
        return android.util.Base64.encodeToString(data, flags);
    }

    /**
     * Decodes Base64 text, line breaks allowed. Throws IllegalArgumentException when the text is
     * not valid Base64.
     */
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
