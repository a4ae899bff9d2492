/*
 * Applies batches of operations to a ContactStorage and reads every row back into an id-to-version
 * map to check the result. Records hold the contact id in column 0 and the version in column 1. A
 * batch that hits a duplicate id throws BulkOperationException, and its success count, together
 * with the rows left behind, shows which operations took effect.
 */
package com.gallavio.contacts.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The contacts backup keeps each synced contact's version: batches write it, a failure says how far they got. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactStorageTest {

    private ContactStorage storage;

    // each test its own database: the helper behind the storage is shared by the whole process
    private void open(String dbName) {
        storage = new ContactStorage(RuntimeEnvironment.getApplication(), dbName, "contacts");
    }

    /**
     * Builds one operation of the given type for a contact id, with the version stored in column
     * 1. Operation is an inner class, so each instance is bound to this storage.
     */
    private ContactsTable.Operation op(int type, long id, long version) {
        Record r = storage.newRecord(id);
        r.setValue(1, version);
        return storage.new Operation(type, r);
    }

    /**
     * Walks a cursor over every row, keyed by column 0 and valued by column 1. A later row with
     * the same id would replace an earlier one in the map.
     */
    private Map<Long, Long> versions() throws Exception {
        Map<Long, Long> all = new HashMap<>();
        RowEnumerator rows = storage.openCursor();
        while (rows.hasMoreElements()) {
            Record r = rows.nextElement();
            all.put(r.getLongValue(0), r.getLongValue(1));
        }
        rows.close();
        return all;
    }

    @Test
    public void batchInsertsAndUpdatesVersions() throws Exception {
        open("versions.db");
        Vector<ContactsTable.Operation> ops = new Vector<>();
        ops.add(op(0, 5, 3));
        ops.add(op(0, 9, 1));
        storage.applyBatch(ops);
        Vector<ContactsTable.Operation> update = new Vector<>();
        update.add(op(1, 5, 4));
        storage.applyBatch(update);

        Map<Long, Long> expected = new HashMap<>();
        expected.put(5L, 4L);
        expected.put(9L, 1L);
        assertEquals(expected, versions());
    }

    @Test
    public void failedBatchKeepsWhatWasAppliedAndCountsIt() throws Exception {
        open("failed-batch.db");
        Vector<ContactsTable.Operation> ops = new Vector<>();
        ops.add(op(0, 1, 1));
        // This reuses id 1 from the previous operation, so the insert is refused. Only the first
        // operation counts, and the third, for id 2, is never stored.
        ops.add(op(0, 1, 2));
        ops.add(op(0, 2, 1));
        try {
            storage.applyBatch(ops);
            fail("a second contact with the same id must be refused");
        } catch (ContactsTable.BulkOperationException e) {
            assertEquals(1, e.getNumSuccess());
        }
        Map<Long, Long> expected = new HashMap<>();
        expected.put(1L, 1L);
        assertEquals(expected, versions());
    }
}
