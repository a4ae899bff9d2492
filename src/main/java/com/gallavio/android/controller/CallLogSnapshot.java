package com.gallavio.android.controller;

import com.gallavio.dal.CallLogEntry;

import java.io.Serializable;
import java.util.List;

/**
 * The call log entries at backup time, written as JSON into the backup file (SnapshotJson).
 */
public class CallLogSnapshot implements Serializable {

    private List<CallLogEntry> entries;

    public CallLogSnapshot(List<CallLogEntry> entries) {
        this.entries = entries;
    }

    public List<CallLogEntry> getEntries() {
        return entries;
    }
}
