/*
 * Keeps label membership rows (label id, user id, first and last name, owner flag) in the
 * "labels_users" table and maps them to and from LabelOwner objects through fillValues and
 * readMember. Each public method opens the table before it touches it, and every query closes its
 * cursor in a finally block. Reads have a fallback: when a label has no matching stored rows and
 * its origin is DEFAULT, an owner entry is built from the local profile instead. In listItems the
 * current user's stored row is also swapped for a profile-based entry.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.domain.profile.ProfileModel;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.core.common.labels.LabelOwner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LabelUsersRepository implements LabelStorage {

    public static String labelIdColumn = "label_id";
    public static String userIdColumn = "user_id";
    public static String userFirstNameColumn = "user_first_name";
    public static String userLastNameColumn = "user_last_name";
    public static String userIsLabelOwnerColumn = "user_is_label_owner";

    private static LabelStorage instance;

    /**
     * Passed with columnTypes to createTable; both arrays hold six entries in matching positions,
     * so a new column goes into both at the same index.
     */
    protected static final String[] columnNames = new String[] {
            "_id", labelIdColumn,
            userIdColumn, userFirstNameColumn,
            userLastNameColumn,
            userIsLabelOwnerColumn};

    protected static final int[] columnTypes = new int[] {
            1, 1,
            0, 0,
            0,
            1};

    /**
     * Created when the instance is constructed, so with getInstance there is one table handle per
     * repository object.
     */
    private Table table =
            PlatformLocator.createTable("labels_users", columnNames, columnTypes, 0);

    private Labels labels;

    protected LabelUsersRepository(Labels labels) {
        this.labels = labels;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each constructing one. The Labels
     * source is read from Controller only on that first call.
     */
    public static LabelStorage getInstance() {
        if (instance == null) {
            synchronized (LabelUsersRepository.class) {
                if (instance == null) {
                    instance = new LabelUsersRepository(Controller.getInstance().getLabels());
                }
            }
        }
        return instance;
    }

    /**
     * Builds an entry for the current user from the profile model without touching the owner flag,
     * so callers decide whether it is an owner.
     */
    private LabelOwner buildOwnerMember(long labelId) {
        ProfileModel profile = Controller.getInstance().getConfiguration().getProfileModel();
        LabelOwner owner = new LabelOwner(profile.getUserId(), labelId);
        owner.setFirstName(profile.getFirstName());
        owner.setLastName(profile.getLastName());
        return owner;
    }

    /**
     * Returns null both for an unknown label id and for a label whose origin is not DEFAULT, so
     * callers must handle null.
     */
    private LabelOwner buildDefaultOwnerMember(long labelId) {
        Label label = labels.getLabelById(labelId);
        if (label != null && label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
            LabelOwner owner = buildOwnerMember(labelId);
            owner.setOwner(true);
            return owner;
        } else {
            return null;
        }
    }

    @Override
    public void updateItems(List<LabelOwner> items) throws IOException, Table.BulkOperationException {
        // Records are built first, then the table is opened and all rows are written in one
        // bulkInsert call, which can throw BulkOperationException.
        Vector<Table.TupleOperation> operations = new Vector<Table.TupleOperation>();
        for (LabelOwner owner : items) {
            StorageRecord record = table.newRecord();
            fillValues(record, owner);
            operations.add(table.new TupleOperation(0, record));
        }

        table.open();
        table.bulkInsert(operations);
        // The message is built in a lambda, so formatting only happens when tracing is on.
        AppLogger.trace("LabelUsersRepository", () -> String.format("Inserted %s members", String.valueOf(items.size())));
    }

    @Override
    public LabelOwner getItem(long labelId) throws IOException {
        table.open();
        RecordFilter filter = table.newFilter();
        filter.addCondition(table.columnIndex(labelIdColumn), true, 0, labelId);
        // Matches only rows flagged as owner, which fillValues writes as 1 when isOwner() is true.
        filter.addCondition(table.columnIndex(userIsLabelOwnerColumn), true, 0, 1);
        RecordCursor cursor = table.query(filter);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                // No stored owner row: the result is the profile-based default owner, or null for
                // labels that are not DEFAULT.
                return buildDefaultOwnerMember(labelId);
            } else {
                LabelOwner owner;
                // Only the first matching row is read; further owner rows for the same label are
                // ignored.
                StorageRecord record = cursor.nextElement();
                owner = readMember(record);
                return owner;
            }
        } finally {
            // Runs on every path, including the early returns inside the try.
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    @Override
    public List<LabelOwner> listItems(long labelId) throws IOException {
        table.open();
        RecordFilter filter = table.newFilter();
        filter.addCondition(table.columnIndex(labelIdColumn), true, 0, labelId);
        List<LabelOwner> labels = new ArrayList<>();
        RecordCursor cursor = table.query(filter);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                // With no stored rows, the list holds either the single synthesized owner or
                // nothing.
                LabelOwner owner = buildDefaultOwnerMember(labelId);
                if (owner != null) {
                    owner.setOwner(true);
                    labels.add(owner);
                }
            } else {
                // Built once and reused; for example, with stored rows u1 (owner) and the current
                // user (not owner), the result is u1 as stored, then the profile entry with owner
                // false, in cursor order.
                LabelOwner owner = buildOwnerMember(labelId);
                while (cursor.hasMoreElements()) {
                    StorageRecord record = cursor.nextElement();
                    LabelOwner member = readMember(record);

                    // The current user's entry is replaced by one built from the local profile,
                    // keeping the stored owner flag.
                    if (member.getUserId().equals(owner.getUserId())) {
                        owner.setOwner(member.isOwner());
                        labels.add(owner);
                    } else {
                        labels.add(member);
                    }
                }
            }
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return labels;
    }

    /**
     * Deletes every member row of the label and returns the value reported by table.delete.
     */
    @Override
    public int deleteMembers(long labelId) throws IOException {
        table.open();
        // Filters on label id alone, so owner rows are removed along with other members.
        RecordFilter filter = new RecordFilter();
        filter.addCondition(table.columnIndex(labelIdColumn), true, 0, labelId);
        return table.delete(filter);
    }

    @Override
    public void clear() throws IOException {
        table.open();
        // Removes rows for all labels, not just one.
        table.clearAll();

    }

    @Override
    public LabelOwner findItem(String userId, long labelId) throws IOException {
        if (StringUtils.isBlank(userId)) {
            // If the userId is empty, then we will fallback to the default owner, if one exists.
            return buildDefaultOwnerMember(labelId);
        } else {
            table.open();
            RecordFilter filter = table.newFilter();
            filter.addCondition(table.columnIndex(labelIdColumn), true, 0, labelId);
            // Both label id and user id must match; no default fallback is tried here.
            filter.addCondition(table.columnIndex(userIdColumn), true, 6, userId);
            RecordCursor cursor = table.query(filter);
            LabelOwner owner = null;
            try {
                if (cursor != null && cursor.getCount() != 0) {
                    StorageRecord record = cursor.nextElement();
                    owner = readMember(record);
                }
                // Null when the user has no row for this label.
                return owner;
            } finally {
                if ( cursor != null ) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The _id column is not written here; the owner flag is stored as 1L or 0L.
     */
    private void fillValues(StorageRecord record, LabelOwner owner) {
        record.set(record.columnIndex(labelIdColumn), owner.getLabelId());
        record.set(record.columnIndex(userIdColumn), owner.getUserId());
        record.set(record.columnIndex(userFirstNameColumn), owner.getFirstName());
        record.set(record.columnIndex(userLastNameColumn), owner.getLastName());
        record.set(record.columnIndex(userIsLabelOwnerColumn), owner.isOwner() ? 1L : 0L);
    }

    /**
     * Inverse of fillValues; any stored flag value other than 1 reads as not owner.
     */
    private LabelOwner readMember(StorageRecord record) {
        long labelId = record.getLong(record.columnIndex(labelIdColumn));
        String userId = record.getString(record.columnIndex(userIdColumn));

        LabelOwner owner = new LabelOwner(userId, labelId);
        owner.setFirstName(record.getString(record.columnIndex(userFirstNameColumn)));
        owner.setLastName(record.getString(record.columnIndex(userLastNameColumn)));
        owner.setOwner(record.getLong(record.columnIndex(userIsLabelOwnerColumn)) == 1);
        return owner;
    }
}
