package com.gallavio.sapisync;

/**
 * Checked exception for a failed SAPI call, carrying the server error code ("MED-1005",
 * "HTTP-402", ...) or one of the client side codes of the nested classes.
 */
public class SapiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String errorCause;
    private final String data;

    public SapiException(String code, String message, String cause, String data) {
        super(message);
        this.code = code;
        this.errorCause = cause;
        this.data = data;
    }

    public SapiException(String code, String message, String cause) {
        this(code, message, cause, null);
    }

    public SapiException(String code, String message) {
        this(code, message, null, null);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SapiException code: " + code + ", message: " + getMessage() + ", cause: " + errorCause
                + (data != null ? ", data: " + data : "");
    }

    /**
     * The server does not know the call (HTTP 404 or 501).
     */
    public static class CallNotSupported extends SapiException {
        public CallNotSupported() {
            super("CALL_NOT_SUPPORTED", "Call not supported by the server");
        }
    }

    /**
     * The call needs a paid plan (HTTP 402).
     */
    public static class PaymentRequired extends SapiException {
        public PaymentRequired() {
            super("HTTP-402", "Payment required");
        }
    }

    /**
     * The server could not be reached.
     */
    public static class NoConnection extends SapiException {
        public NoConnection() {
            super("NO_CONNECTION", "No connection");
        }
    }

    /**
     * Any other failure, for example an unreadable response.
     */
    public static class Unknown extends SapiException {
        public Unknown() {
            super("UNKNOWN", "Unknown error");
        }
    }
}
