package com.gallavio.sync.client;

import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Sync source whose items live on the client and are stored one at a time. beginSync prepares the
 * source for the kind of sync asked for; subclasses report their local changes and the keys of all
 * their items.
 */
public abstract class ClientSyncSource extends SyncSource {

    private static final int SYNC_MODE_SLOW = 201;
    private static final int SYNC_MODE_REFRESH_FROM_CLIENT = 203;
    private static final int SYNC_MODE_REFRESH_FROM_SERVER = 205;

    public ClientSyncSource(SourceConfig config) {
        super(config);
    }

    @Override
    public void beginSync(int syncMode) throws SyncException {
        super.beginSync(syncMode);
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

    protected abstract void prepareSlowSync() throws SyncException;

    protected abstract void prepareRefreshFromServer() throws SyncException;

    protected abstract void prepareRefreshFromClient() throws SyncException;

    protected abstract void prepareFastSync() throws SyncException;

    /**
     * Keys of the items changed on the client since the last sync.
     */
    public abstract ArrayList<String> getLocalChanges();

    /**
     * The item with its content loaded, or null when there is none.
     */
    public abstract SyncItem getItemContent(SyncItem item);

    /**
     * Keys of all the items of the source, or null when it does not list them.
     */
    public abstract Vector<String> getAllItemsKeys();

    /**
     * Stores the new state of an updated item; 0 when it was stored.
     */
    public abstract int updateItem(SyncItem item) throws SyncException;

    /**
     * Removes the item with the given key; 0 when it was removed.
     */
    public abstract int deleteItem(String key) throws SyncException;

    @Override
    public int checkItemStatus(SyncItem item) throws SyncException {
        return updateItem(item);
    }

    @Override
    public int removeItem(String key) throws SyncException {
        return deleteItem(key);
    }
}
