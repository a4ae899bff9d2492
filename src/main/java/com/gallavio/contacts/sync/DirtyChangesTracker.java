package com.gallavio.contacts.sync;

import com.gallavio.sync.SyncItem;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.core.services.AppServices;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Change tracker based on the usage of the dirty flag.
 */
public class DirtyChangesTracker implements ChangeTracker {

    // The adapter is to access the data
    protected ContactStore adapter = null;

    /**
     * Filled by begin(). They are null before begin and after end(), and new and deleted are also
     * null after begin with clearLog in modes 201 and 203. The getters then return null or 0.
     */
    protected Vector<String> newItems;
    protected Vector<String> updatedItems;
    protected Vector<String> deletedItems;

    private boolean initialized = false;
    private boolean checked = false;
    private boolean hasNotificationChanges = false;

    private Context context;
    private ContentResolver resolver;

    public DirtyChangesTracker(Context context, ContactStore adapter) {
        this.context = context;
        this.adapter = adapter;
        this.resolver = context.getContentResolver();
    }

    @Override
    public boolean supportsNotifications() {
        return true;
    }

    @Override
    public boolean isTrackable(SyncEvent se) throws TrackerException {
        return true;
    }

    @Override
    public void setListener(TrackerListener listener) {
    }

    @Override
    public void reset() throws TrackerException {
    }


    /**
     * Collects the IDs of the dirty raw contacts of the sync account into
     * the newItems, updatedItems and deletedItems structures.
     */
    private void collectDirtyItems() {
        // Column order matters: the loop reads columns by index 0 to 2.
        String[] projection = new String[] {RawContacts._ID,
                RawContacts.SOURCE_ID, RawContacts.DELETED, RawContacts.DIRTY
        };

        StringBuffer whereClause = buildAccountFilter();
        whereClause.append(" AND ").append(RawContacts.DIRTY).append("=1");

        Cursor c = resolver.query(RawContacts.CONTENT_URI, projection, whereClause.toString(), null, null);

        if (c != null) {
            try {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String id = c.getString(0);
                    String syncId = c.getString(1);
                    // Deleted rows are checked first, so a deleted row goes to deletedItems even
                    // when it has a sync id. Otherwise a blank sync id means new and any other
                    // value means updated.
                    boolean deleted = c.getInt(2) == 1;
                    if (deleted) {
                        if (AppLogger.isLoggable(2)) {
                            AppLogger.debug(
                                    "DirtyChangesTracker",
                                    "Found a deleted item with key: " + id);
                        }
                        // Requires begin() to have created the vectors.
                        this.deletedItems.addElement(id);
                    } else if (StringUtils.isBlank(syncId)) {
                        if (AppLogger.isLoggable(2)) {
                            AppLogger.debug(
                                    "DirtyChangesTracker",
                                    "Found a new item with key: " + id);
                        }
                        this.newItems.addElement(id);
                    } else {
                        if (AppLogger.isLoggable(2)) {
                            AppLogger.debug(
                                    "DirtyChangesTracker",
                                    "Found an updated item with key: " + id);
                        }
                        this.updatedItems.addElement(id);
                    }
                    c.moveToNext();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            AppLogger.error(
                    "DirtyChangesTracker",
                    "Could not get RawContacts cursor. Incremental changes not computed.");
        }
    }

    /**
     * Builds the selection that restricts raw contacts to the sync account,
     * or "(0)" when there is no account.
     */
    private StringBuffer buildAccountFilter() {
        // Values go through sqlEscapeString, so quotes in account names cannot break the clause.
        // Without an account the clause is "(0)", which is always false, so queries, updates and
        // deletes built on it match no rows.
        StringBuffer clause = new StringBuffer();
        Account account = AppServices.getInstance().getAccountProvider().getAccount(
                context);
        if (account != null) {
            String type = account.type;
            String name = account.name;
            if (name != null && type != null) {

                clause.append(RawContacts.ACCOUNT_NAME)
                        .append("=")
                        .append(DatabaseUtils.sqlEscapeString(name));

                clause.append(" AND ")
                        .append(RawContacts.ACCOUNT_TYPE)
                        .append("=")
                        .append(DatabaseUtils.sqlEscapeString(type));

            }
        } else {
            clause.append("(0)");
        }
        return clause;
    }

    /**
     * Prepare the tracker for the sync. This method collects the
     * item changes if the sync type requires so.
     *
     * @param syncType the sync mode code
     * @param clearLog for the modes 201 and 203, true collects only the updated
     *                 items, false clears the dirty flags
     */
    @Override
    public void begin(int syncType, boolean clearLog) throws TrackerException {

        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("DirtyChangesTracker", "begin");
        }

        //init sub tracker data
        this.newItems = new Vector<String>();
        this.updatedItems = new Vector<String>();
        this.deletedItems = new Vector<String>();

        // Each call starts from fresh empty vectors. A syncType not listed here leaves all three
        // empty.
        switch (syncType) {
            case 200:
            case 202:
            case 204:
                collectDirtyItems();
                break;

            case 201:
            case 203:
                // With clearLog only updated items survive, and the new and deleted lists are set
                // to null.
                if (clearLog) {
                    collectDirtyItems();
                    this.newItems = null;
                    this.deletedItems = null;
                } else {
                    // Without clearLog the dirty flags are cleared instead of collected, so these
                    // changes are never reported.
                    clearDirtyFlags();
                }
                break;

            case 205:
                clearDirtyFlags();
                break;
        }
    }

    @Override
    public Enumeration getUpdatedItems() throws TrackerException {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("DirtyChangesTracker", "getUpdatedItems");
        }
        return updatedItems != null ? updatedItems.elements() : null;
    }

    @Override
    public int getUpdatedCount() throws TrackerException {
        return updatedItems != null ? updatedItems.size() : 0;
    }

    @Override
    public Enumeration getDeletedItems() throws TrackerException {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("DirtyChangesTracker", "getDeletedItems");
        }
        return deletedItems != null ? deletedItems.elements() : null;
    }

    @Override
    public int getDeletedCount() throws TrackerException {
        return deletedItems != null ? deletedItems.size() : 0;
    }


    @Override
    public Enumeration getNewItems() throws TrackerException {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("DirtyChangesTracker", "getNewItems");
        }
        return newItems != null ? newItems.elements() : null;
    }

    @Override
    public int getNewCount() throws TrackerException {
        return newItems != null ? newItems.size() : 0;
    }

    @Override
    public void end() throws TrackerException {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("DirtyChangesTracker", "end");
        }
        // Also drops the notification flag, so a later notification-based check reports no
        // changes.
        this.newItems = null;
        this.updatedItems = null;
        this.deletedItems = null;
        this.hasNotificationChanges = false;
    }

    /**
     * Clears the dirty flag from all items of the account and also physically
     * removes any items marked for deletion.
     */
    public void clearDirtyFlags() throws TrackerException {

        StringBuffer whereClause = buildAccountFilter();

        // With CALLER_IS_SYNCADAPTER the provider does not mark rows dirty again on this update.
        // The delete below removes rows instead of only flagging them.
        Uri updateUri = toSyncAdapterUri(RawContacts.CONTENT_URI);

        ContentValues values = new ContentValues();
        values.put(RawContacts.DIRTY, 0);
        // The update runs before the clause is narrowed, so it covers every raw contact of the
        // account. The delete then hits only rows with DELETED=1.
        resolver.update(updateUri, values, whereClause.toString(), null);

        whereClause.append(" AND ").append(RawContacts.DELETED).append("=1");

        resolver.delete(updateUri, whereClause.toString(), null);
    }

    /**
     * Applies the status of the synchronized items to the underlying data
     * storage: deleted items are physically removed, the others are
     * handed to the adapter.
     *
     * @param items A Vector containing a list of SyncItem objects
     */
    @Override
    public void applyItems(Vector items) throws TrackerException {
        Vector toUpdate = new Vector();
        for (int i = 0; i < items.size(); ++i) {
            SyncItem si = (SyncItem) items.elementAt(i);
            String key = si.getKey();
            // Keys must be numeric raw contact IDs. Any other key makes parseLong throw
            // NumberFormatException.
            long id = Long.parseLong(key);
            int itemStatus = si.getStatus();
            // Only new or removed items are handled
            if (isNewStatus(itemStatus) || isRemoveStatus(itemStatus)) {
                // Without deletedItems no key counts as deleted. Keys are compared as strings, and items with
                // any other status are skipped entirely.
                if (deletedItems != null && deletedItems.contains(key)) {
                    // A deleted item has to be physically removed from the database
                    adapter.deleteItem(id);
                } else {
                    toUpdate.addElement(si);
                }
            }
        }
        try {
            // All remaining items go to the adapter in one call. An IOException becomes a
            // TrackerException without its cause.
            adapter.setDirtyFlags(toUpdate);
        } catch (IOException e) {
            throw new TrackerException("Cannot set dirty flag");
        }
    }

    protected boolean isRemoveStatus(int status) {
        return (8 == status);
    }

    protected boolean isNewStatus(int status) {
        return (status == 0);
    }


    protected Uri toSyncAdapterUri(Uri uri) {
        Uri.Builder b = uri.buildUpon();
        b.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
        return b.build();
    }


    /**
     * @param forceDatabaseScan default false; may result in a full scan of the contacts
     * @return true if any change in the native contacts is detected; this can be determined
     * by a DB scan (regarding dirty flag) or relying on notifications
     */
    public boolean hasDirtyChanges(boolean forceDatabaseScan) {

        // A database scan runs when forced or when no check has happened yet. Each scan sets
        // checked.
        boolean realCheck = forceDatabaseScan || !initialized || !checked;

        if (realCheck) {
            // check dirty flag inside native contacts
            StringBuffer whereClause = buildAccountFilter();
            whereClause.append(" AND ").append(RawContacts.DIRTY).append("=1");

            String[] projection = new String[]{RawContacts.DIRTY};

            Cursor c = resolver.query(RawContacts.CONTENT_URI,
                    projection, whereClause.toString(), null, null);

            boolean hasChanges = false;

            if (c != null) {
                // Only the row count matters. A null cursor counts as no changes.
                hasChanges = c.getCount() > 0;
                c.close();
            }

            checked = true;
            return hasChanges;

        } else {

            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("DirtyChangesTracker", "Checking if there are changes relying on notifications");
            }

            // This flag is reset by end().
            return hasNotificationChanges;
        }
    }

    @Override
    public boolean hasChanges() {
        return hasDirtyChanges(false);
    }
}
