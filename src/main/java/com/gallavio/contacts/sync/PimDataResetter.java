package com.gallavio.contacts.sync;

import android.content.Context;

import com.gallavio.contacts.storage.ContactStorage;
import com.gallavio.util.AppLogger;

import client.core.services.SyncSourceContext;
import client.core.services.SyncSourceInfo;

import java.io.IOException;

/**
 * Brings the contacts sync back to its state before the first sync, as when the user's data is
 * removed: the synced contacts of the account are deleted, and the stored configuration of the
 * source (its anchor with it) and the snapshot of the synced contacts are dropped, so that the
 * next sync is a full one.
 */
public class PimDataResetter {

    private static final String TAG_LOG = "PimDataResetter";

    private final Context context;
    private final SyncSourceInfo sourceInfo;
    private final SyncSourceContext sourceContext;

    public PimDataResetter(Context context, SyncSourceInfo sourceInfo, SyncSourceContext sourceContext) {
        this.context = context;
        this.sourceInfo = sourceInfo;
        this.sourceContext = sourceContext;
    }

    public void reset() throws IOException {
        if (!sourceInfo.isEnabled()) {
            // Contacts sync is not part of the app, so nothing was synced
            return;
        }
        AppLogger.info(TAG_LOG, "Resetting contacts");
        new ContactManager(context, sourceInfo, sourceContext).deleteAll();
        sourceContext.removeKey("SOURCE_CONFIG1");
        new ContactStorage(context, sourceInfo.getStorageKey(), "contacts").deleteAll();
        ContactSourcePlugin.getInstance().flushSource();
    }
}
