package com.gallavio.http;

import java.io.IOException;

/**
 * Thrown instead of making a request when the device is roaming and the roaming policy forbids
 * connections while roaming.
 */
public class HttpConnectionForbiddenWhileRoamingException extends IOException {

    public HttpConnectionForbiddenWhileRoamingException() {
        super("Connection forbidden while roaming");
    }
}
