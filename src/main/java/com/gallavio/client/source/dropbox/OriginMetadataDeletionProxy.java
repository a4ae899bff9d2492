/*
 * Listens to a metadata table and mirrors its changes into one origin store. When a metadata row
 * is deleted, the origin row referring to its id is deleted; when the metadata table is reset, the
 * whole origin table is reset; inserts and updates are ignored. Each cleanup opens the origin
 * table, acts, then closes it in a finally block, logging failures instead of throwing them to the
 * table that notified it.
 */
package com.gallavio.client.source.dropbox;

import com.gallavio.client.storage.ContactItem;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.List;

/**
 * Handles deletion of metadata items and removes related origin items.
 */
public class OriginMetadataDeletionProxy implements ContactItem {
    private static final String TAG_LOG = "OriginMetadataDeletionProxy";

    private OriginStore store;

    public OriginMetadataDeletionProxy(OriginStore store) {
        this.store = store;
    }

    private void resetOriginMetadata() {
        if (AppLogger.isLoggable(3)) {
            AppLogger.debug(TAG_LOG, "resetOriginMetadata");
        }

        try {
            store.getTable().open();
            // Clears every origin row, called when the observed metadata table reports a reset.
            store.getTable().reset();
        } catch (Exception ex) {
            AppLogger.error(TAG_LOG, "Failed to reset origin metadata", ex);
        } finally {
            try {
                store.getTable().close();
            } catch (Exception ignored) {
            }
        }
    }

    private void removeOriginItem(StorageRecord item) {
        try {
            store.getTable().open();
            // Deletes by the origin record's own key, not by the metadata id used to find it.
            store.getTable().delete(item.getKey());
            if (AppLogger.isLoggable(3)) {
                AppLogger.debug(TAG_LOG, "Origin item removed for metadata item with key " + item.getKey());
            }
        } catch (Exception ex) {
            AppLogger.error(TAG_LOG, "Failed to remove origin item for key " + item.getKey(), ex);
        } finally {
            try {
                store.getTable().close();
            } catch (IOException ignored) {
            }
        }
    }


    @Override
    public void onItemDeleted(Object key) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.debug(TAG_LOG, "Metadata item deleted, removing related origin item if any");
        }
        Long itemId = null;
        // Keys arrive as a Long or a numeric String, so "42" becomes 42L. A non-numeric String
        // makes Long.valueOf throw NumberFormatException, and any other key type is ignored.
        if (key instanceof Long) {
            itemId = (Long) key;
        } else if (key instanceof String) {
            itemId = Long.valueOf((String) key);
        }
        if (itemId != null) {
            StorageRecord originItem = store.getOriginItem(itemId);
            if (originItem != null) {
                removeOriginItem(originItem);
            }
        }
    }

    @Override
    public void onItemInserted(StorageRecord item) {
        //do nothing
    }

    @Override
    public void onItemUpdated(StorageRecord newItem) {
        //do nothing
    }

    @Override
    public void onTableReset() {
        if (AppLogger.isLoggable(3)) {
            AppLogger.debug(TAG_LOG, "Table reset");
        }
        resetOriginMetadata();
    }

    @Override
    public void onTableChanged(List<Table.TupleOperation> changes) {
        for (Table.TupleOperation change : changes) {
            // Type codes 0, 1 and 2 go to the insert, update and delete handlers; any other code
            // is skipped.
            switch (change.getType()) {
                case 0:
                    onItemInserted(change.getItem());
                    break;
                case 1:
                    onItemUpdated(change.getItem());
                    break;
                case 2:
                    onItemDeleted(change.getKey());
                    break;
            }
        }
    }
}
