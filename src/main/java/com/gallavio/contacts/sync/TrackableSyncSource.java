package com.gallavio.contacts.sync;

/**
 * A sync source whose local changes are known to a change tracker.
 */
public interface TrackableSyncSource {

    ChangeTracker getChangesTracker();
}
