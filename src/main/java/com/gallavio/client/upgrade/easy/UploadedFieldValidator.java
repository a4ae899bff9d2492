package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.RxUtils;

import app.db.SourceContext;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * This class resets the uploaded field of the items not marked as uploaded
 */
public class UploadedFieldValidator implements Upgrader {

    private Table getTable() {
        return getStorage().getTable();
    }

    private SourceContext getStorage() {
        return Controller.getInstance().getContentStore().getSourceContext(2048);
    }


    @Override
    public boolean upgrade() {
        // Returning false keeps this pending until the server supports the uploaded field.
        if (!FeaturesHelper.isFeatureEnabled(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            //this server does not support the "uploaded" field at all
            AppLogger.debug("UploadedFieldValidator", () -> "uploaded field not supported on this version");
            return false;
        }
        try {
            Table table = getTable();
            table.open();

            RecordFilter recordFilter = new RecordFilter();
            recordFilter.setProjection(new String[] { "id", "guid", "uploaded" });

            int uploadedIndex = table.getColumnIndex("uploaded");
            // Selects only the records whose uploaded value is false, and fetches their id, guid and uploaded value.
            recordFilter.addCondition(uploadedIndex, false, 0, 0);

            // The query is processed in batches of 200 records. Errors inside a batch go to
            // DisposableUtils.LOG_ERROR instead of the catch below, so true can be returned even if
            // some updates failed.
            RxUtils.toObservable(table.query(recordFilter))
                    .buffer(200)
                    .subscribe(this::validateUploadedField, DisposableUtils.LOG_ERROR);

            return true;
        } catch (Exception e) {
            AppLogger.error("UploadedFieldValidator",
                    () -> "Error while performing 'uploaded' field refresh", e);
        }

        return false;
    }

    /**
     * Validate a list of items, updating them in the metadata
     */
    private void validateUploadedField(List<StorageRecord> uploadedFalse) throws IOException, Table.BulkOperationException {
        Table table = getTable();
        AppLogger.debug("UploadedFieldValidator", () -> "Validating uploaded field");
        Vector<Table.TupleOperation> updates = new Vector<>();
        for (StorageRecord record : uploadedFalse) {
            // The cursor may yield null records; they are skipped instead of failing the whole
            // batch.
            if (record == null) {
                //just to avoid crash
                continue;
            }
            int uploadedIndex = record.indexOf("uploaded");
            //set uploaded to null
            record.set(uploadedIndex, null);
            //queue an update on the table
            updates.add(table.new TupleOperation(1, record));
        }
        //apply all operations using bulk operations
        table.open();
        // Each batch is written with one bulk call on the records, which now hold a null uploaded
        // value.
        table.applyOperations(updates);
    }
}
