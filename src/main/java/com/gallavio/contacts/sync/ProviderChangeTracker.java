package com.gallavio.contacts.sync;

import android.content.Context;

import com.gallavio.contacts.storage.ContactStorage;
import com.gallavio.contacts.storage.ContactsTable;
import com.gallavio.contacts.storage.Record;
import com.gallavio.contacts.storage.RowEnumerator;
import com.gallavio.sync.SyncItem;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Change tracker that compares the contacts of the provider with a snapshot of the contacts as
 * they were last synced: the version of every raw contact, kept in a table of its own. A contact
 * missing from the snapshot is new, one with another version is updated, and a snapshot entry
 * without a contact was deleted. The change lists, their getters and end() are those of
 * DirtyChangesTracker; the dirty flags are not used.
 */
public class ProviderChangeTracker extends DirtyChangesTracker {

    private static final String TAG_LOG = "ProviderChangeTracker";

    private final ContactStorage storage;

    public ProviderChangeTracker(ContactStorage storage, Context context, ContactStore store) {
        super(context, store);
        this.storage = storage;
    }

    @Override
    public boolean supportsNotifications() {
        return false;
    }

    @Override
    public void reset() throws TrackerException {
        try {
            storage.deleteAll();
        } catch (IOException e) {
            throw new TrackerException("Cannot reset the contacts snapshot: " + e.getMessage());
        }
    }

    private Map<String, Long> readSnapshot() throws IOException {
        Map<String, Long> snapshot = new HashMap<String, Long>();
        int keyIdx = storage.getFieldIndex(ContactStorage.FIELD_ID);
        int versionIdx = storage.getFieldIndex(ContactStorage.FIELD_VERSION);
        RowEnumerator rows = storage.openCursor();
        try {
            while (rows.hasMoreElements()) {
                Record r = rows.nextElement();
                if (r != null) {
                    snapshot.put(r.getStringValue(keyIdx), r.getLongValue(versionIdx));
                }
            }
        } finally {
            rows.close();
        }
        return snapshot;
    }

    /**
     * Compares the contacts with the snapshot. For the modes 201 and 203 every contact is sent
     * anyway, so the snapshot is cleared (with clearLog only the updated contacts are kept); for
     * 205 the local contacts are replaced, so the snapshot is cleared too.
     */
    @Override
    public void begin(int syncType, boolean clearLog) throws TrackerException {
        newItems = new Vector<String>();
        updatedItems = new Vector<String>();
        deletedItems = new Vector<String>();
        try {
            switch (syncType) {
                case 200:
                case 202:
                case 204:
                    collectChanges();
                    break;
                case 201:
                case 203:
                    if (clearLog) {
                        collectChanges();
                        newItems = null;
                        deletedItems = null;
                    } else {
                        storage.deleteAll();
                    }
                    break;
                case 205:
                    storage.deleteAll();
                    break;
            }
        } catch (IOException e) {
            throw new TrackerException("Cannot compute contact changes: " + e.getMessage());
        }
    }

    private void collectChanges() throws IOException {
        Map<String, Long> snapshot = readSnapshot();
        Map<String, Long> current = adapter.getVersions();
        for (Map.Entry<String, Long> entry : current.entrySet()) {
            Long synced = snapshot.get(entry.getKey());
            if (synced == null) {
                newItems.addElement(entry.getKey());
            } else if (!synced.equals(entry.getValue())) {
                updatedItems.addElement(entry.getKey());
            }
        }
        for (String key : snapshot.keySet()) {
            if (!current.containsKey(key)) {
                deletedItems.addElement(key);
            }
        }
        AppLogger.debug(TAG_LOG, "Changes: new " + newItems.size() + ", updated " + updatedItems.size()
                + ", deleted " + deletedItems.size());
    }

    /**
     * Items the server accepted (status 0) enter the snapshot with the current version of their
     * contact; deleted ones, and those the server no longer has (status 8), leave it.
     */
    @Override
    public void applyItems(Vector items) throws TrackerException {
        Vector<ContactsTable.Operation> operations = new Vector<ContactsTable.Operation>();
        try {
            Map<String, Long> current = adapter.getVersions();
            Map<String, Long> snapshot = readSnapshot();
            for (int i = 0; i < items.size(); ++i) {
                SyncItem si = (SyncItem) items.elementAt(i);
                String key = si.getKey();
                int status = si.getStatus();
                if (status != 0 && status != 8) {
                    continue;
                }
                Long version = current.get(key);
                if (si.getOperation() == 'D' || status == 8 || version == null) {
                    if (snapshot.containsKey(key)) {
                        storage.deleteRecord(Long.valueOf(key), false);
                    }
                    continue;
                }
                Record r = storage.newRecord(Long.valueOf(key));
                r.setValue(storage.getFieldIndex(ContactStorage.FIELD_VERSION), version.longValue());
                operations.addElement(storage.new Operation(snapshot.containsKey(key) ? 1 : 0, r));
            }
            if (!operations.isEmpty()) {
                storage.applyBatch(operations);
            }
        } catch (ContactsTable.BulkOperationException e) {
            throw new TrackerException("Cannot record synced contacts: " + e.getMessage());
        } catch (IOException e) {
            throw new TrackerException("Cannot record synced contacts: " + e.getMessage());
        }
    }

    @Override
    public boolean hasChanges() {
        try {
            Map<String, Long> snapshot = readSnapshot();
            Map<String, Long> current = adapter.getVersions();
            return !snapshot.equals(current);
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, "Cannot check contact changes", e);
            return true;
        }
    }
}
