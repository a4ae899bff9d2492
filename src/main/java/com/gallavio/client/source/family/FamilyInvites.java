/*
 * Keeps the current family invitations in a local sorted table and converts between table rows and
 * FamilyModel.FamilyInvite objects. Writes go through setInvites, which turns each invite into a
 * row and replaces the table contents; getInvites reads every row back into invites. Every
 * operation opens the table itself, and failures are logged or printed rather than thrown to the
 * caller.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class FamilyInvites {

    private static final int TABLE_VERSION = 0;
    private static final String TABLE_KEY = "invite_id";
    private static final String COLUMNS[] = { TABLE_KEY,
            "invite_email",
            "invite_status",
            "invite_expiredate",
            "invite_family_id"
    };
    /**
     * Type codes pair by position with COLUMNS, one code per column.
     */
    private static final int COLUMN_TYPES[] = {
            1,
            0,
            0,
            1,
            1
    };

    /**
     * Each instance creates its own handle on the family_invites table.
     */
    private final MetadataTable table = (MetadataTable) PlatformLocator
            .createTableSorted("family_invites", COLUMNS, COLUMN_TYPES, TABLE_VERSION, true);

    /**
     * Clears first, then writes every record with replaceAll. Both steps catch their own
     * exceptions, so if clearing works and replaceAll fails the table is left empty; an empty list
     * simply leaves it empty.
     */
    private void replaceInvites(List<StorageRecord> newInvites) {
        resetTable();
        try {
            table.open();
            Vector<Table.TupleOperation> ops = new Vector<Table.TupleOperation>(newInvites.size());
            for(StorageRecord invite : newInvites)
                ops.add(table.new TupleOperation(0, invite));
            table.replaceAll(ops);
        }
        catch (Exception ex) {
            AppLogger.error("FamilyInvites", "Failed to set new invites", ex);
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
     * All rows are built before the old invites are cleared, so an exception while converting
     * leaves the stored invites as they were.
     */
    public void setInvites(List<FamilyModel.FamilyInvite> newInvites) {
        List<StorageRecord> rowInvites = new Vector<StorageRecord>();
        for(FamilyModel.FamilyInvite invite : newInvites)
            rowInvites.add(toRow(invite));
        replaceInvites(rowInvites);
    }

    public void resetTable() {
        try {
            table.open();
            table.clear();
        }
        catch (Exception ex) {
            AppLogger.error("FamilyInvites", "Failed to reset family invites table", ex);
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

    public Vector<FamilyModel.FamilyInvite> getInvites() {
        Vector<FamilyModel.FamilyInvite> rv = new Vector<FamilyModel.FamilyInvite>();
        try {
            table.open();
            // Rows come back in the table's query order; on IOException the stack trace is printed
            // and the invites read so far are returned.
            RecordCursor r = table.query();
            try {
                while (r.hasMoreElements()) {
                    rv.add(toInvite(r.nextElement()));
                }
            } finally {
                r.close();
            }
        } catch (IOException iex) {
            iex.printStackTrace();
        }
        return rv;
    }

    public Table getTable(){
        return table;
    }

    private FamilyModel.FamilyInvite toInvite(StorageRecord r) {
        Long familyId = r.getNullableLong(r.columnIndex("invite_family_id"));
        String email = r.getString(r.columnIndex("invite_email"));
        String status = r.getString(r.columnIndex("invite_status"));
        long expiryDate = r.getLong(r.columnIndex("invite_expiredate"));
        return new FamilyModel.FamilyInvite(email, status, expiryDate, familyId);
    }

    /**
     * Only the four data columns are set here; the row itself comes from table.newRow.
     */
    private StorageRecord toRow(FamilyModel.FamilyInvite invite) {
        StorageRecord r = table.newRow();
        r.setValue(r.columnIndex("invite_family_id"), invite.getFamilyId());
        r.setValue(r.columnIndex("invite_email"), invite.getEmail());
        r.setValue(r.columnIndex("invite_status"), invite.getStatus());
        r.setValue(r.columnIndex("invite_expiredate"), invite.getExpiryDate());
        return r;
    }

}
