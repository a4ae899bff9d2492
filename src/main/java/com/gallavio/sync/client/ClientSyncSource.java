package com.gallavio.sync.client;

import com.gallavio.contacts.sync.TrackerException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Sync source whose items live on the client and are stored one at a time. beginSync prepares the
 * source for the kind of sync asked for; subclasses report their local changes and the keys of all
 * their items. A source built with a ChangesTracker has its changes computed by the tracker, which
 * forgets each item the source has stored or deleted.
 */
public abstract class ClientSyncSource extends SyncSource {

    private static final int SYNC_MODE_SLOW = 201;
    private static final int SYNC_MODE_REFRESH_FROM_CLIENT = 203;
    private static final int SYNC_MODE_REFRESH_FROM_SERVER = 205;

    private final ChangesTracker tracker;

    private volatile boolean cancelled;

    public ClientSyncSource(SourceConfig config) {
        this(config, null);
    }

    public ClientSyncSource(SourceConfig config, ChangesTracker tracker) {
        super(config);
        this.tracker = tracker;
    }

    /**
     * The tracker of the local changes; null for a source built without one.
     */
    public ChangesTracker getTracker() {
        return tracker;
    }

    @Override
    public void beginSync(int syncMode) throws SyncException {
        cancelled = false;
        super.beginSync(syncMode);
        if (tracker != null) {
            try {
                tracker.begin(syncMode);
            } catch (TrackerException e) {
                throw new SyncException(400, "Cannot compute the local changes: " + e.getMessage());
            }
        }
        switch (syncMode) {
            case SYNC_MODE_SLOW:
                prepareSlowSync();
                break;
            case SYNC_MODE_REFRESH_FROM_SERVER:
                prepareRefreshFromServer();
                break;
            case SYNC_MODE_REFRESH_FROM_CLIENT:
                prepareRefreshFromClient();
                break;
            default:
                prepareFastSync();
                break;
        }
    }

    @Override
    public void endSync() throws SyncException {
        try {
            super.endSync();
            if (tracker != null) {
                tracker.end();
            }
        } catch (TrackerException e) {
            throw new SyncException(400, "Cannot close the change tracking: " + e.getMessage());
        } finally {
            releaseResources();
        }
    }

    /*
     * The tracker computes the changes in begin, whatever the mode: these steps are for the sources
     * that have more to prepare.
     */
    protected void prepareSlowSync() throws SyncException {
    }

    protected void prepareRefreshFromServer() throws SyncException {
    }

    protected void prepareRefreshFromClient() throws SyncException {
    }

    protected void prepareFastSync() throws SyncException {
    }

    /**
     * Frees what the source held for the session; called when the session ends.
     */
    protected void releaseResources() {
    }

    /**
     * Whether the number of all the items must be known before a slow sync.
     */
    protected boolean isItemCountRequired() {
        return true;
    }

    /**
     * Keys of the items changed on the client since the last sync: the new, updated and deleted
     * items that the tracker reports.
     */
    public ArrayList<String> getLocalChanges() {
        ArrayList<String> keys = new ArrayList<String>();
        if (tracker == null) {
            return keys;
        }
        try {
            addKeys(keys, tracker.getNewItems());
            addKeys(keys, tracker.getUpdatedItems());
            addKeys(keys, tracker.getDeletedItems());
        } catch (TrackerException e) {
            throw new SyncException(400, "Cannot read the local changes: " + e.getMessage());
        }
        return keys;
    }

    private static void addKeys(ArrayList<String> keys, Enumeration items) {
        while (items != null && items.hasMoreElements()) {
            keys.add(String.valueOf(items.nextElement()));
        }
    }

    /**
     * The item with its content loaded, or null when there is none.
     */
    public SyncItem getItemContent(SyncItem item) {
        return null;
    }

    /**
     * The new remote item with its key set to the local item that is the same, or null when there
     * is none. A source that does not detect twins has none.
     */
    public SyncItem findTwinItem(SyncItem item) {
        return null;
    }

    /**
     * Whether the item at the given path is taken into the sync: not once the sync was canceled.
     */
    public boolean acceptItem(String path, boolean canceled) {
        return !canceled && !cancelled;
    }

    /**
     * Stops the session in progress with a SyncException once cancel was asked; sources call it
     * between their steps.
     */
    protected void throwIfCancelled() throws SyncException {
        if (cancelled) {
            throw new SyncException(400, "Sync canceled");
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * Stores the new state of an updated item; 0 when it was stored.
     */
    protected abstract int updateItem(SyncItem item) throws SyncException;

    /**
     * Removes the item with the given key; 0 when it was removed. Here the tracker forgets the item,
     * so it is no longer reported as deleted.
     */
    public int deleteItem(String key) throws SyncException {
        if (tracker != null) {
            try {
                tracker.removeItem(new SyncItem(key, getConfig().getType(), 'D', null));
            } catch (TrackerException e) {
                throw new SyncException(10, "Cannot remove item " + key + " from the tracker: " + e.getMessage());
            }
        }
        return 0;
    }

    @Override
    public int storeUpdatedItem(SyncItem item) throws SyncException {
        int status = updateItem(item);
        if (status == 0 && tracker != null) {
            try {
                tracker.removeItem(item);
            } catch (TrackerException e) {
                throw new SyncException(10, "Cannot remove the updated item from the tracker: " + e.getMessage());
            }
        }
        return status;
    }

    @Override
    public int removeItem(String key) throws SyncException {
        return deleteItem(key);
    }
}
