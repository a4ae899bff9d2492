/*
 * Message-less IOException the interceptor throws for an HTTP 402 response.
 */
package com.gallavio.sapi.exceptions;

import java.io.IOException;

public class PaymentRequiredException extends IOException {

    private static final long serialVersionUID = 1L;

}
