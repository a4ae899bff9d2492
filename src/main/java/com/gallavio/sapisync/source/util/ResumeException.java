package com.gallavio.sapisync.source.util;

/**
 * This exception is thrown when resuming the transfer of a file
 * if something goes wrong
 */
public class ResumeException extends Exception{

    /**
     * Stays -1 when the failure did not come from an HTTP response, so callers can tell the two
     * cases apart.
     */
    private int httpError = -1;

    public ResumeException(String message) {
        super(message);
        
    }

    public int getHttpError() {
        return httpError;
    }
    
    public ResumeException (String message, int httpError) {
        super(message);
        this.httpError = httpError;
    }
}
