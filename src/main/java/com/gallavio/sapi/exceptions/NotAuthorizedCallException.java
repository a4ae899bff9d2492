/*
 * IOException tagged with a NotAuthorizedReason. The interceptor in this package rethrows
 * DISABLED_USER at once but answers other reasons with a re-login and one retry.
 */
package com.gallavio.sapi.exceptions;

import java.io.IOException;

public class NotAuthorizedCallException extends IOException {

    // ENUM: Possible reasons why a call is not authorized ********************
    public static enum NotAuthorizedReason {
        INVALID_USERNAME_AND_PASSWORD,
        INVALID_SESSION,
        DISABLED_USER,
        UNKNOWN
    }
    
    // PRIVATE ATTRIBUTES *****************************************************
    private static final long serialVersionUID = 1L;
    private NotAuthorizedReason reason;


    // PUBLIC METHODS *********************************************************
    public NotAuthorizedCallException(NotAuthorizedReason reason) {
        // No message is set; the reason is the only detail this exception carries.
        super();
        this.reason = reason;
    }

    public NotAuthorizedReason getReason() {
        return reason;
    }
}
