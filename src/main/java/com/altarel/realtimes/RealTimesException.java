package com.altarel.realtimes;

/**
 * Thrown by the SDK when a story, player or editor request can not be carried out.
 */
public class RealTimesException extends Exception {

    private static final long serialVersionUID = 1L;

    public RealTimesException(String message) {
        super(message);
    }
}
