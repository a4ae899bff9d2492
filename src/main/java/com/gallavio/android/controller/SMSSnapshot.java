package com.gallavio.android.controller;

import com.gallavio.dal.SMSEntry;

import java.io.Serializable;
import java.util.List;

/**
 * The SMS messages at backup time, written as JSON into the backup file (SnapshotJson).
 */
public class SMSSnapshot implements Serializable {

    private List<SMSEntry> entries;

    public SMSSnapshot(List<SMSEntry> entries) {
        this.entries = entries;
    }

    public List<SMSEntry> getEntries() {
        return entries;
    }
}
