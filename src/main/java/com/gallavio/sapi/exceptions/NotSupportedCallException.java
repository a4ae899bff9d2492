/*
 * Message-less IOException the interceptor throws for HTTP 404 and 501 responses.
 */
package com.gallavio.sapi.exceptions;

import java.io.IOException;

public class NotSupportedCallException extends IOException {

    private static final long serialVersionUID = 1L;

}
