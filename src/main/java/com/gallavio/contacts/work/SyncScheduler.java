/*
 * Scheduling contract: schedule syncs, cancel them, or schedule a reset.
 */
package com.gallavio.contacts.work;

public interface SyncScheduler {
    boolean scheduleSync(boolean force);

    void cancelSync();

    void scheduleReset(int refreshDirection);
}
