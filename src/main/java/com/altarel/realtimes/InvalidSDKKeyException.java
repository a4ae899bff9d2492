package com.altarel.realtimes;

/**
 * Thrown when the SDK is used without being initialized with a valid client key.
 */
public class InvalidSDKKeyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSDKKeyException(String message) {
        super(message);
    }
}
