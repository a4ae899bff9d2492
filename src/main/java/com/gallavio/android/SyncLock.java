package com.gallavio.android;

import com.gallavio.util.AppLogger;

/**
 * This class keeps track of the synchronization lock.
 *
 */
public class SyncLock {

    /*
     * Lock ID
     */
    private int lockId  = 0;

    /*
     * The lock state
     */
    private boolean locked = false;

    /**
     * Acquire the synchronization lock
     * @return the unique id associated to this lock, or -1 if already locked
     */
    public synchronized int acquire() {
        // Does not block. A caller that finds the lock taken gets -1 and must retry itself.
        if (locked) {
            return -1;
        }
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("SyncLock", "Sync lock acquired");
        }
        locked = true;
        return lockId;
    }

    /**
     * Release a lock
     * @param id the id acquired during the acquire() operation
     */
    public synchronized void release(int id) {
        // A release carrying a stale id is ignored, so it cannot free a later holder's lock.
        if (id != lockId) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("SyncLock", "Ignoring release for the wrong lock id");
            }
            return;
        }
        locked = false;
        // Incrementing the id makes the id just released invalid for any further release.
        lockId++;
    }
}
