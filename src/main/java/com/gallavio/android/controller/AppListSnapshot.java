package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user installed applications at backup time. It is written as JSON into the backup file
 * (SnapshotJson) and passed as a Serializable to the restore screen.
 */
public class AppListSnapshot implements Serializable {

    private ArrayList<AppEntry> entries;

    public AppListSnapshot(ArrayList<AppEntry> entries) {
        this.entries = entries;
    }

    public ArrayList<AppEntry> getEntries() {
        return entries;
    }
}
