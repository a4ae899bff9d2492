package com.gallavio.sync;

/**
 * Runs the synchronization of one sync source.
 */
public interface SyncEngine {

    /**
     * Synchronizes the source in the given mode and returns when the session is over.
     *
     * @param askServerCaps whether the server capabilities are to be read again first
     */
    void sync(SyncSource source, int syncMode, boolean askServerCaps) throws SyncException;
}
