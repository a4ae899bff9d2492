package com.gallavio.sync;

import com.gallavio.util.AppLogger;

import java.util.List;
import java.util.Vector;

/**
 * A source of items kept in sync with the server. A sync engine opens a session with beginSync,
 * hands the changes received from the server to applyChanges and closes the session with endSync.
 * Subclasses store the items: addItem for new ones, storeUpdatedItem for updated ones and
 * removeItem for deleted ones.
 */
public abstract class SyncSource {

    private static final String TAG_LOG = "SyncSource";

    private final SourceConfig config;

    /**
     * The origins whose items the next sync must fetch again, or null when none are pending.
     */
    private List<String> origins;

    public SyncSource(SourceConfig config) {
        this.config = config;
    }

    public SourceConfig getConfig() {
        return config;
    }

    public String getName() {
        return config.getName();
    }

    /**
     * The configured sync mode.
     */
    public int getSyncMode() {
        return config.getSyncMode();
    }

    public SyncAnchor getSyncAnchor() {
        return config.getSyncAnchor();
    }

    public void setOrigins(List<String> origins) {
        this.origins = origins;
    }

    /**
     * Opens a session in the given sync mode (SyncML codes, see SourceConfig).
     */
    public void beginSync(int syncMode) throws SyncException {
        onPreSync();
        onStartSync();
    }

    public void endSync() throws SyncException {
        onEndSync();
        onPostSync();
    }

    /**
     * Called first when a session begins.
     */
    protected void onPreSync() throws SyncException {
    }

    /**
     * Called when a session has begun.
     */
    protected void onStartSync() throws SyncException {
    }

    /**
     * Called when a session ends.
     */
    protected void onEndSync() throws SyncException {
    }

    /**
     * Called last when a session has ended.
     */
    protected void onPostSync() throws SyncException {
    }

    /**
     * Stores a new item and sets its key to the local one; 0 when it was stored.
     */
    protected abstract int addItem(SyncItem item) throws SyncException;

    /**
     * Stores the new state of an updated item; 0 when it was stored.
     */
    public abstract int storeUpdatedItem(SyncItem item) throws SyncException;

    /**
     * Removes the item with the given local key; 0 when it was removed.
     */
    public abstract int removeItem(String key) throws SyncException;

    /**
     * Applies the changes one by one and sets the status of each item to the result. A
     * NonBlockingSyncException fails only its item, any other SyncException stops the sync.
     */
    public void applyChanges(Vector<SyncItem> items) throws SyncException {
        for (int i = 0; i < items.size(); i++) {
            SyncItem item = items.elementAt(i);
            int status;
            try {
                switch (item.getOperation()) {
                    case 'N':
                        status = addItem(item);
                        break;
                    case 'U':
                        status = storeUpdatedItem(item);
                        break;
                    case 'D':
                        status = removeItem(item.getKey());
                        break;
                    default:
                        AppLogger.error(TAG_LOG, "Unknown operation " + item.getOperation() + " for item " + item.getKey());
                        status = 1;
                        break;
                }
            } catch (NonBlockingSyncException e) {
                AppLogger.error(TAG_LOG, "Cannot apply change to item " + item.getKey(), e);
                status = e.getCode();
            }
            item.setStatus(status);
        }
    }

    /**
     * Stops the session in progress as soon as possible.
     */
    public abstract void cancel();
}
