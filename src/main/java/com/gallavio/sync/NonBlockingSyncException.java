package com.gallavio.sync;

/**
 * A failure that concerns one item only: the sync marks the item as failed and goes on with the
 * next one instead of stopping.
 */
public class NonBlockingSyncException extends SyncException {

    private static final long serialVersionUID = 1L;

    public NonBlockingSyncException(int code, String message) {
        super(code, message);
    }
}
