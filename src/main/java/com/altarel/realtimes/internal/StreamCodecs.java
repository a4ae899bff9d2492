/*
 * Reads and writes nullable strings and byte arrays on Java object streams by writing a fixed
 * sentinel in place of null and turning it back into null on read. Also wraps android.util.Base64
 * for standard and URL-safe encoding without line breaks. Each read must match its write: strings
 * use writeUTF/readUTF, byte arrays writeObject/readObject.
 */
package com.altarel.realtimes.internal;

import android.util.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StreamCodecs {

    /**
     * Written in place of a null string; readNullableString turns any value equal to it back into
     * null.
     */
    private static final String NULL_STRING = "112";

    private static final byte[] NULL_BYTES = { (byte) 112 };

    public static void writeNullableString(ObjectOutputStream oos, String strToWrite) throws IOException{
        if(strToWrite == null)
        {
            oos.writeUTF(NULL_STRING);
        }
        else
        {
            oos.writeUTF(strToWrite);
        }
    }

    public static String readNullableString(ObjectInputStream is) throws IOException{
        String strToRead = null;

        strToRead = is.readUTF();

        if(strToRead != null && strToRead.equals(NULL_STRING))
        {
            strToRead = null;
        }
        return strToRead;
    }


    public static byte[] readNullableBytes(ObjectInputStream is) throws IOException {
        byte[] result = null;

        try {
            // A ClassNotFoundException is swallowed, leaving result null.
            result = (byte[])is.readObject();
        }
        catch (ClassNotFoundException e) {
            // discard exception
        }

        if (result != null) {
            // Any one-element array holding the sentinel byte becomes null, matching what
            // writeNullableBytes writes for null.
            if ((result.length == 1) && (result[0] == NULL_BYTES[0])) {
                result = null;
            }
        }

        return result;
    }

    public static byte[] decodeBase64(String string) throws NullPointerException
    {
        return Base64.decode(string, Base64.NO_WRAP);
    }

    public static void writeNullableBytes(ObjectOutputStream oos, byte[] bytes) throws IOException {
        if (bytes == null) {
            bytes = new byte[] { (byte) 112 };
        }
        oos.writeObject(bytes);
    }

    /*
     * 'Base 64 encode' a given block of data in 'URL and Filename Safe Alphabet'
     */
    public static String encodeBase64Url(byte[] bytes) throws NullPointerException
    {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP omits line breaks;
        // decodeBase64Url reverses it.
        return Base64.encodeToString( bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /*
     * Decode a given 'base 64 encoded String' in 'URL and Filename Safe Alphabet'
     */
    public static byte[] decodeBase64Url(String string) throws NullPointerException
    {
        return Base64.decode(string, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
