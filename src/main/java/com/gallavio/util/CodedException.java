package com.gallavio.util;

/**
 * Thrown by a {@link StreamCodec} when the data cannot be encoded.
 */
public class CodedException extends Exception {

    public CodedException(String message) {
        super(message);
    }
}
