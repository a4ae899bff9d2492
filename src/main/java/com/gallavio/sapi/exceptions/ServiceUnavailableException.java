/*
 * Message-less IOException the interceptor throws for an HTTP 503 response.
 */
package com.gallavio.sapi.exceptions;

import java.io.IOException;

public class ServiceUnavailableException extends IOException {

    private static final long serialVersionUID = 1L;

}
