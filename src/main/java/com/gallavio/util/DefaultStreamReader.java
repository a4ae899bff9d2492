/*
 * Reads an input stream to its end into a byte array, copying up to 512 bytes at a time.
 */
package com.gallavio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultStreamReader implements StreamReader {

    @Override
    public byte[] readBytes(InputStream inputStream, int expectedSize) throws IOException {
        byte[] buffer = new byte[512];
        // expectedSize only presizes the output buffer, with a non-positive value meaning 512; the
        // result length is whatever the stream held.
        if (expectedSize <= 0) {
            expectedSize = 512;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(expectedSize);

        int count;
        while ((count = inputStream.read(buffer)) >= 0) {
            baos.write(buffer, 0, count);
        }

        return baos.toByteArray();
    }

}
