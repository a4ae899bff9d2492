package com.gallavio.client.engine;

import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Base bus message for a task on one item; the type code decides what kind of task it is.
 */
public abstract class ItemTaskMessage extends BusMessage {

    protected Long itemId;

    private int type;

    private ItemTask item;

    protected int progress;

    private int errorCode;

    public ItemTaskMessage(int type, ItemTask item) {
        this.type = type;
        this.item = item;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public Long getItemId() {
        return itemId;
    }

    public ItemTask getItem() {
        return item;
    }

    public int getType() {
        return type;
    }

    /**
     * Needs a non-null task, otherwise the call throws.
     */
    public SyncSource getSyncItem() {
        return getItem().getSyncSource();
    }

    public boolean isCancelled() {
        // true once the task is cancelled
        return getItem().isCancelled();
    }

    /**
     * Type 3 is read as a delete task and type 1 as an upload task.
     */
    public boolean isDeleteTask() {
        return getType() == 3;
    }

    public boolean isUploadTask() {
        return getType() == 1;
    }

    /**
     * True when the task did not complete successfully (the task's cancel() reports that).
     */
    public boolean isFailed() {
        return getItem().cancel();
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    /**
     * The sync item is always taken from the task, so nothing is stored here.
     */
    public void setSyncItem(SyncItem syncItem) {
        // Do nothing
    }

    /**
     * The sync source the task belongs to; listeners compare it by reference with their own.
     */
    public void setSyncSource(SyncSource syncSource) {
        getItem().setSyncSource(syncSource);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
