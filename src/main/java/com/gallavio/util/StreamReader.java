package com.gallavio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream fully into a byte array.
 */
public interface StreamReader {
    /**
     * Returns the bytes from a stream. If the expectedLength is known
     * more efficient processing may be carried out.
     *
     * @param is stream to read until its end
     * @param expectedLength expected number of bytes, or a non-positive value if unknown
     * @return the bytes read from the stream.
     * @throws IOException if reading the stream fails
     */
    public byte[] readBytes(InputStream is, int expectedLength) throws IOException;
}
