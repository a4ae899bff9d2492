/*
 * Base for work on one item of a table. It holds the item id, the table and a sync source set
 * after construction, and leaves cancellation to subclasses.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;

public abstract class ItemTask {
    /**
     * Volatile so a write from one thread is seen by the others reading it without taking the
     * lock.
     */
    protected volatile boolean cancelled = false;
    protected final Object lock = new Object();
    protected Long itemId;
    protected Table table;
    protected SyncSource syncSource;

    public ItemTask(Long item, Table table) {
        this.itemId = item;
        this.table = table;
    }

    public void setSyncSource(SyncSource source) {
        this.syncSource = source;
    }

    /* Return the item id */
    public Long getItemId() {
        return itemId;
    }

    /* Return the table where item resides */
    public Table getTable() {
        return table;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public abstract boolean isCancelled();

    /* Cancel task execution */
    public abstract boolean cancel();
}
