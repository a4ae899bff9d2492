package com.gallavio.contacts.sync;

import com.gallavio.common.pim.vcard.ParseException;
import com.gallavio.contacts.syncml.spds.ContactSourceConfig;
import com.gallavio.contacts.syncml.spds.SyncMLProcess;
import com.gallavio.contacts.syncml.spds.SyncSourceStats;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The contacts sync source: the contacts of the sync account exchanged as vCards. Which contacts
 * changed since the last sync is known to its change tracker; the contacts are read and written
 * through its contact store.
 */
public class ContactSourceImpl extends SyncSource implements TrackableSyncSource {

    private static final String TAG_LOG = "ContactSourceImpl";

    /** Error code of a failure of the local store */
    private static final int ERROR_STORAGE = 10;
    /** Status of an item whose data cannot be read */
    private static final int STATUS_UNSUPPORTED_DATA = 415;
    /** Status of an item that cannot be stored */
    private static final int STATUS_COMMAND_FAILED = 500;

    private final ChangeTracker tracker;
    private final ContactStore store;
    private volatile boolean cancelled;
    private int currentSyncMode;

    public ContactSourceImpl(SourceConfig config, ChangeTracker tracker, ContactStore store) {
        super(config);
        this.tracker = tracker;
        this.store = store;
    }

    @Override
    public ChangeTracker getChangesTracker() {
        return tracker;
    }

    /**
     * @return the figures of the source, or null when its configuration keeps none
     */
    public SyncSourceStats getStats() {
        SourceConfig config = getConfig();
        return config instanceof ContactSourceConfig ? ((ContactSourceConfig) config).getStats() : null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The mode of the session in progress, or of the last one.
     */
    public int getCurrentSyncMode() {
        return currentSyncMode;
    }

    @Override
    public void beginSync(int syncMode) throws SyncException {
        currentSyncMode = syncMode;
        super.beginSync(syncMode);
    }

    /**
     * A refresh from the server replaces every local contact, so they are removed first. The
     * tracker then computes the local changes for the mode.
     */
    @Override
    protected void onStartSync() throws SyncException {
        cancelled = false;
        int syncMode = getCurrentSyncMode();
        try {
            if (syncMode == 205) {
                store.deleteAll();
            }
            tracker.begin(syncMode, false);
            SyncSourceStats stats = getStats();
            if (stats != null) {
                stats.startSession();
                stats.setCount(store.getCount());
            }
        } catch (TrackerException e) {
            throw new SyncException(ERROR_STORAGE, "Cannot compute contact changes: " + e.getMessage());
        } catch (IOException e) {
            throw new SyncException(ERROR_STORAGE, "Cannot read contacts: " + e.getMessage());
        }
    }

    @Override
    protected void onEndSync() throws SyncException {
        try {
            tracker.end();
            SyncSourceStats stats = getStats();
            if (stats != null) {
                stats.setCount(store.getCount());
            }
        } catch (TrackerException e) {
            throw new SyncException(ERROR_STORAGE, "Cannot close contact changes: " + e.getMessage());
        } catch (IOException e) {
            throw new SyncException(ERROR_STORAGE, "Cannot count contacts: " + e.getMessage());
        }
    }

    /**
     * The items to send in the session in progress: every contact (as updates) for a slow sync
     * or a refresh from the client, the tracked changes for a two-way or one-way sync from the
     * client, none when the server sends its data.
     */
    public Vector<SyncItem> getItemsToSend() throws SyncException {
        Vector<SyncItem> items = new Vector<SyncItem>();
        int syncMode = getCurrentSyncMode();
        try {
            if (syncMode == 201 || syncMode == 203) {
                Vector keys = store.listGroups();
                for (int i = 0; i < keys.size(); i++) {
                    items.addElement(new SyncItem((String) keys.elementAt(i), getConfig().getType(), 'U', null));
                }
            } else if (syncMode == 200 || syncMode == 202) {
                addKeys(items, tracker.getNewItems(), 'N');
                addKeys(items, tracker.getUpdatedItems(), 'U');
                addKeys(items, tracker.getDeletedItems(), 'D');
            }
        } catch (TrackerException e) {
            throw new SyncException(ERROR_STORAGE, "Cannot list contact changes: " + e.getMessage());
        } catch (IOException e) {
            throw new SyncException(ERROR_STORAGE, "Cannot list contacts: " + e.getMessage());
        }
        return items;
    }

    private void addKeys(Vector<SyncItem> items, Enumeration keys, char state) {
        if (keys == null) {
            return;
        }
        while (keys.hasMoreElements()) {
            items.addElement(new SyncItem((String) keys.nextElement(), getConfig().getType(), state, null));
        }
    }

    /**
     * @return the contact with the given key as a vCard
     */
    public byte[] getItemContent(String key) throws SyncException {
        try {
            return store.load(Long.parseLong(key)).toVCard();
        } catch (IOException e) {
            throw new NonBlockingSyncException(ERROR_STORAGE, "Cannot read contact " + key + ": " + e.getMessage());
        }
    }

    /**
     * Records the status the server gave to the items sent, so that accepted changes are no
     * longer reported.
     */
    public void setItemsStatus(Vector<SyncItem> items) throws SyncException {
        try {
            tracker.applyItems(items);
        } catch (TrackerException e) {
            throw new SyncException(ERROR_STORAGE, "Cannot record the sent contacts: " + e.getMessage());
        }
    }

    /**
     * Stores the changes received from the server; the contacts stored are then recorded as in
     * sync, so that they are not sent back.
     */
    @Override
    public void applyChanges(Vector<SyncItem> items) throws SyncException {
        super.applyChanges(items);
        setItemsStatus(items);
    }

    private ContactItem parse(SyncItem item) throws SyncException {
        byte[] content = item instanceof SyncMLProcess.DataItem ? ((SyncMLProcess.DataItem) item).getContent() : null;
        if (content == null) {
            throw new NonBlockingSyncException(STATUS_UNSUPPORTED_DATA, "No data for contact " + item.getKey());
        }
        try {
            return ContactItem.fromVCard(content);
        } catch (ParseException e) {
            AppLogger.error(TAG_LOG, "Cannot parse contact " + item.getKey(), e);
            throw new NonBlockingSyncException(STATUS_UNSUPPORTED_DATA, "Invalid vCard: " + e.getMessage());
        }
    }

    @Override
    protected int addItem(SyncItem item) throws SyncException {
        ContactItem contact = parse(item);
        try {
            store.add(contact);
            Vector<String> keys = store.commit();
            if (keys.isEmpty() || keys.lastElement() == null) {
                throw new NonBlockingSyncException(STATUS_COMMAND_FAILED, "Contact not added");
            }
            item.setKey(keys.lastElement());
            return 0;
        } catch (IOException e) {
            throw new NonBlockingSyncException(STATUS_COMMAND_FAILED, "Cannot add contact: " + e.getMessage());
        }
    }

    @Override
    public int storeUpdatedItem(SyncItem item) throws SyncException {
        ContactItem contact = parse(item);
        try {
            store.update(Long.parseLong(item.getKey()), contact);
            return 0;
        } catch (IOException e) {
            throw new NonBlockingSyncException(STATUS_COMMAND_FAILED, "Cannot update contact " + item.getKey()
                    + ": " + e.getMessage());
        } catch (NumberFormatException e) {
            throw new NonBlockingSyncException(STATUS_COMMAND_FAILED, "Unknown contact " + item.getKey());
        }
    }

    @Override
    public int removeItem(String key) throws SyncException {
        try {
            store.deleteItem(Long.parseLong(key));
            return 0;
        } catch (NumberFormatException e) {
            throw new NonBlockingSyncException(STATUS_COMMAND_FAILED, "Unknown contact " + key);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
