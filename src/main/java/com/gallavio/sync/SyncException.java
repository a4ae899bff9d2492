package com.gallavio.sync;

/**
 * Failure of a sync session, carrying a numeric error code (400 for a generic error, 10 when the
 * local store cannot be written, ...). It is unchecked, so sources can raise it from any step of
 * the session.
 */
public class SyncException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public SyncException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SyncException code: " + code + ", message: " + getMessage();
    }
}
