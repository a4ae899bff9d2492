package com.gallavio.client.source.media;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.io.IOException;

/**
 * Keeps one transcoding status per item guid in its own table.
 */
public class TranscodingRelation {

    /**
     * Column order matters: "_id" is the first column, the one the table is created to use.
     */
    protected final static String[] columnNames = {
        "_id",
        "guid",
        "transcodingstatus"
    };

    protected final static int[] columnFlags = {
        1,
        0,
        0
    };

    private Table table;

    public TranscodingRelation() {
        table = PlatformLocator.createTableSorted(
                "transcoding_relation", 
                columnNames, 
                columnFlags, 
                0, 
                true);
    }

    /**
     * Retrieve from the database the transcoding status for the given guid.
     * @param guid item guid
     * @return the stored status, or null if no record is found for the given guid.
     */
    public String getTranscodingStatus(String guid) {
        StorageRecord record = findByGuid(guid);
        if(record != null) {
            int colIndex = table.getColumnIndex("transcodingstatus");
            // May still return null when the record exists but has no status stored.
            return record.getString(colIndex);
        } else {
            return null;
        }
    }

    /**
     * @param guid
     * @return the StorageRecord corresponding to the given GUID or null if
     *         the GUID is not stored in the database or if an error occurs.
     */
    public StorageRecord findByGuid(String guid) {
        StorageRecord record = null;

        if(guid == null) {
            return null;
        }

        RecordCursor c = null;

        RecordFilter filter = table.createFilter();
        filter.addCondition(table.getColumnIndex("guid"),
                true,
                6,
                guid);
        try {
            table.beginTransaction();
            c = table.query(filter);
            if(c.hasMoreElements()) {
                record = c.nextElement();
            }
        } catch (IOException ex) {
            // IO errors are printed and give null, so callers cannot tell a read failure from a
            // missing guid.
            ex.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
            try {
                table.endTransaction();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return record;
    }

    /**
     * Store the given transcoding status for the given guid in the database
     *
     * @param guid
     * @param status
     * @return true if the record was saved successfully
     */
    public boolean saveStatus(String guid, String status) {
        if(guid == null) {
            return false;
        }

        // An insert or update decided by a lookup that is not in the same transaction as the
        // write.
        StorageRecord item = findByGuid(guid);
        if(item == null) {
            return insertRecord(guid, status);
        } else {
            return updateRecord(item, status);
        }
    }

    private boolean updateRecord(StorageRecord record, String status) {
        int colIndex = record.getColumnIndex("transcodingstatus");
        record.setString(colIndex, status);
        Exception e = save(record, false);
        if (e != null) {
            AppLogger.error("TranscodingRelation", "Failed to update transcoding tuple", e);
            return false;
        }
        return true;
    }

    /**
     * Returns the failure instead of throwing, so callers can log and return false.
     */
    private Exception save(StorageRecord record, boolean newRecord) {
        Exception ex = null;
        try {
            table.beginTransaction();
            if (newRecord) {
                table.insert(record);
            } else {
                table.update(record);
            }
            // The transaction is ended below, after success and after failure alike.
        } catch (IOException e) {
            ex = e;
        } catch (Table.ConstraintViolationException e) {
            ex = e;
        } finally {
            try {
                table.endTransaction();
            } catch (IOException e) {
                if (ex == null) {
                    ex = e;
                }
            }
        }
        return ex;
    }

    private boolean insertRecord(String guid, String status) {
        StorageRecord newTuple = table.createRecord();
        int colIndex = newTuple.getColumnIndex("guid");
        newTuple.setString(colIndex, guid);
        colIndex = newTuple.getColumnIndex("transcodingstatus");
        newTuple.setString(colIndex, status);
        Exception e = save(newTuple, true);
        if (e != null) {
            AppLogger.error("TranscodingRelation", "Failed to create new transcoding tuple", e);
            return false;
        }
        return true;
    }
}
