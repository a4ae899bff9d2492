/*
 * Persists the id and name of each known family in a small local table and rebuilds
 * FamilyModel.FamilyInfo objects from it. saveModels converts every info into a row keyed by its
 * family id and replaces the whole table; getAllModels reads every row back. Failures are logged
 * or printed and never reach the caller.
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

public class FamilyModelMetadatas {

    private final static int TABLE_VERSION = 0;
    private final static String[] COLUMNS = {
            "family_id",
            "family_name"
    };
    private static final int COLUMN_TYPES[] = {
            1,
            0
    };

    /**
     * Unlike the other family tables, the last createTableSorted argument is false here.
     */
    private final MetadataTable table = (MetadataTable) PlatformLocator
            .createTableSorted("family_models_metadata", COLUMNS, COLUMN_TYPES, TABLE_VERSION, false);

    public FamilyModelMetadatas() {
    }

    public void saveModels(Vector<FamilyModel.FamilyInfo> models) {
        List<StorageRecord> records = new Vector<>();
        for(FamilyModel.FamilyInfo model : models){
            records.add(toRow(model));
        }
        replaceModels(records);
    }

    public void clearTable() {
        try {
            table.open();
            table.clear();
        }
        catch (Exception ex) {
            AppLogger.error("FamilyModelMetadatas", "Failed to reset family model metadata table", ex);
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
     * On IOException the stack trace is printed and the families read so far are returned.
     */
    public Vector<FamilyModel.FamilyInfo> getAllModels() {
        Vector<FamilyModel.FamilyInfo> rv = new Vector<>();
        try {
            table.open();
            RecordCursor r = table.query();
            try {
                while (r.hasMoreElements()) {
                    rv.add(toModel(r.nextElement()));
                }
            } finally {
                r.close();
            }
        } catch (IOException iex) {
            iex.printStackTrace();
        }
        return rv;
    }

    /**
     * Clearing and writing are separate steps with their own error handling, so if writing fails
     * after a successful clear the table stays empty; an empty list also leaves it empty.
     */
    private void replaceModels(List<StorageRecord> newInvites) {
        clearTable();
        try {
            table.open();
            Vector<Table.TupleOperation> ops = new Vector<>(newInvites.size());
            for(StorageRecord invite : newInvites)
                ops.add(table.new TupleOperation(0, invite));
            table.replaceAll(ops);
        }
        catch (Exception ex) {
            AppLogger.error("FamilyModelMetadatas", "Failed to set new family metadata", ex);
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


    private FamilyModel.FamilyInfo toModel(StorageRecord r) {
        long id = r.getLong(r.columnIndex("family_id"));
        String name = r.getString(r.columnIndex("family_name"));
        return new FamilyModel.FamilyInfo(id, name);
    }

    private StorageRecord toRow(FamilyModel.FamilyInfo info) {
        // The row is obtained for the family id itself; only family_name is set explicitly.
        StorageRecord r = table.rowForId(info.getId());
        r.setValue(r.columnIndex("family_name"), info.getName());
        return r;
    }
}
