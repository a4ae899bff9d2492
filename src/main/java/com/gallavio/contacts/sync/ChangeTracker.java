package com.gallavio.contacts.sync;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks the items changed on the device between two syncs. begin computes the changes for the
 * sync mode, the getters list the keys of the new, updated and deleted items, applyItems records
 * the items the server accepted and end closes the session.
 */
public interface ChangeTracker {

    /**
     * Whether changes are also learnt from notifications, not only from a scan.
     */
    boolean supportsNotifications();

    boolean isTrackable(SyncEvent se) throws TrackerException;

    void setListener(TrackerListener listener);

    /**
     * Forgets every tracked change, so the next sync starts from the current items.
     */
    void reset() throws TrackerException;

    /**
     * @param syncType the sync mode code
     * @param clearLog for the modes 201 and 203, true collects only the updated items
     */
    void begin(int syncType, boolean clearLog) throws TrackerException;

    Enumeration getNewItems() throws TrackerException;

    int getNewCount() throws TrackerException;

    Enumeration getUpdatedItems() throws TrackerException;

    int getUpdatedCount() throws TrackerException;

    Enumeration getDeletedItems() throws TrackerException;

    int getDeletedCount() throws TrackerException;

    /**
     * Records the status the server gave to the items sent (com.gallavio.sync.SyncItem).
     */
    void applyItems(Vector items) throws TrackerException;

    void end() throws TrackerException;

    boolean hasChanges();
}
