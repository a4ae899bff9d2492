package com.gallavio.sync.client;

import com.gallavio.contacts.sync.TrackerException;
import com.gallavio.contacts.sync.TrackerListener;
import com.gallavio.sync.SyncItem;

import java.util.Enumeration;

/**
 * Tracks the items changed on the client between two syncs. begin computes the changes, the
 * getters list the keys of the new, updated and deleted items, removeItem marks an item as
 * synced and end closes the session.
 */
public interface ChangesTracker {

    void begin(int syncMode) throws TrackerException;

    Enumeration getNewItems() throws TrackerException;

    Enumeration getUpdatedItems() throws TrackerException;

    Enumeration getDeletedItems() throws TrackerException;

    int getNewItemCount() throws TrackerException;

    int getUpdatedItemCount() throws TrackerException;

    int getDeletedItemCount() throws TrackerException;

    /**
     * Marks the item as synced, so it is no longer reported as changed.
     */
    boolean removeItem(SyncItem item) throws TrackerException;

    /**
     * Forgets every tracked change.
     */
    void resetMetadata() throws TrackerException;

    void setListener(TrackerListener listener);

    void end() throws TrackerException;

    /**
     * Whether items are still waiting to be uploaded.
     */
    boolean hasPendingUploads();
}
