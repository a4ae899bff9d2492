/*
 * Keeps the members of a family in a local sorted table. saveMembers fills one row per
 * FamilyModel.FamilyMember through FamilyHelper and then replaces the whole table, while
 * getByUserId finds a single member row by user id. The status checks isEmpty and isTableMissing
 * treat read errors as empty or missing, and write failures are logged rather than thrown.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableUtils;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.Vector;

public class FamilyMembers {

    private static final int TABLE_VERSION = 0;
    private static final String TABLE_KEY = "member_id";
    private static final String COLUMNS[] = { TABLE_KEY,
            "member_user_id",
            "member_firstname",
            "member_lastname",
            "member_phone_number",
            "member_email_sddress",
            "member_is_owner",
            "member_family_id"
    };
    /**
     * Type codes pair by position with COLUMNS.
     */
    private static final int COLUMN_TYPES[] = {
            1,
            0,
            0,
            0,
            0,
            0,
            1,
            1
    };

    /**
     * Each instance gets its own handle on the family_members table.
     */
    private final MetadataTable table = (MetadataTable) PlatformLocator
            .createTableSorted("family_members", COLUMNS, COLUMN_TYPES, TABLE_VERSION, true);

    /**
     * First row whose member_user_id equals userId, as returned by
     * MediaMetadataUtils.findFirstItem.
     */
    public StorageRecord getByUserId(String userId){
        return MediaMetadataUtils.findFirstItem("member_user_id", userId, this.table);
    }

    /**
     * All rows are built before replaceMembers touches the table, so an exception from
     * FamilyHelper leaves the stored members as they were.
     */
    public void saveMembers(Vector<FamilyModel.FamilyMember> members) {
        Vector<StorageRecord> rows = new Vector<>();
        for(FamilyModel.FamilyMember member : members){
            StorageRecord tuple = newRow();
            FamilyHelper.saveMemberToTuple(tuple, member);
            rows.add(tuple);
        }
        replaceMembers(rows);
    }

    /**
     * True when no member is stored; a table that cannot be read counts as empty.
     */
    public boolean isEmpty() {
        RecordCursor cursor = null;
        try {
            table.open();
            cursor = table.query();
            // Only checks whether the cursor has a first row; no row is read.
            return !cursor.hasMoreElements();
        } catch (IOException ex) {
            AppLogger.error("FamilyMembers", () -> "Error reading table " + table + ", returning empty");
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An IOException from the check is logged and reported as a missing table.
     */
    public boolean isTableMissing(){
        try {
            return TableUtils.isMissing(table);
        } catch (IOException ex){
            AppLogger.error("FamilyMembers", () -> "Error accessing table "+table+" returning true");
            return true;
        }
    }

    public void clearTable() {
        try {
            table.open();
            table.clear();
        }
        catch (Exception ex) {
            AppLogger.error("FamilyMembers", "Failed to reset family members table", ex);
        }
        finally {
            try {
                table.close();
            }
            catch (Exception ex) {
                // Nothing to do
            }
        }

    }

    /**
     * Clears, then writes every record through replaceAll; each step catches its own exceptions,
     * so a failure after clearing leaves the table empty.
     */
    public void replaceMembers(Vector<StorageRecord> newMembers) {
        clearTable();
        try {
            table.open();
            Vector<Table.TupleOperation> ops = new Vector<Table.TupleOperation>(newMembers.size());
            for(StorageRecord member : newMembers)
                ops.add(table.new TupleOperation(0, member));
            table.replaceAll(ops);
        }
        catch (Exception ex) {
            AppLogger.error("FamilyMembers", "Failed to set new members", ex);
        }
        finally {
            try {
                table.close();
            }
            catch (Exception ex) {
                // Nothing to do
            }
        }
    }

    public MetadataTable getTable() {
        return table;
    }

    /**
     * Static; FamilyItemActions calls it with a member row found through getByUserId.
     */
    public static String getDisplayName(StorageRecord r){
        return FamilyHelper.getMemberDisplayName(r);
    }

    public StorageRecord newRow() {
        return table.newRow();
    }

}
