package com.gallavio.contacts.sync;

import com.gallavio.sync.SyncEngine;

/**
 * A sync engine whose session in progress can be stopped from another thread.
 */
public interface SyncProcess extends SyncEngine {

    /**
     * Stops the session in progress as soon as possible; the sync then ends with error code 5.
     */
    void cancel();
}
