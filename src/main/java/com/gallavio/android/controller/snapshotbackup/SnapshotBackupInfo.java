/*
 * Serializable record of a snapshot backup: its time in epoch milliseconds, as the stores create
 * it, and its entry count.
 */
package com.gallavio.android.controller.snapshotbackup;

import java.io.Serializable;

public class SnapshotBackupInfo implements Serializable {

    private long timestamp;
    private int items;

    public SnapshotBackupInfo(long timestamp, int items) {
        this.timestamp = timestamp;
        this.items = items;
    }

    public int getItems() {
        return items;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
