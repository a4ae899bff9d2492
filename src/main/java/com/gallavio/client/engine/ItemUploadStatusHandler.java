/*
 * Base for per-status upload handlers. It holds the local and remote tables and the sync source
 * given at construction, read-only for subclasses, which implement handleStatus for one item id
 * and status value.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;

public abstract class ItemUploadStatusHandler {

    private final Table localTable;
    private final Table remoteTable;
    private final SyncSource syncSource;

    public ItemUploadStatusHandler(Table localTable, Table remoteTable, SyncSource syncSource) {
        this.localTable = localTable;
        this.remoteTable = remoteTable;
        this.syncSource = syncSource;
    }

    public abstract void handleStatus(Long itemId, long status);

    protected Table getRemoteTable() {
        return remoteTable;
    }

    protected Table getLocalTable() {
        return localTable;
    }

    protected SyncSource getSyncSource() {
        return syncSource;
    }
}
