/*
 * Reads the collaborative labels from the local label tables and switches a label's collaborative
 * flag, first on the remote label service and then in the stored label record. openTable opens the
 * labels and item-labels tables and queries them together with the gallery-docs join clause. It
 * returns the cursor, or null after logging any failure. updateLabel calls the service before
 * touching the in-memory label or its record, so a failing remote call leaves local state
 * unchanged and the exception reaches the caller.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiService;
import com.gallavio.util.AppLogger;

public class CollaborativeLabelsManager implements LabelSource {

    private Labels labels;
    private SapiService sapi;


    public CollaborativeLabelsManager(Labels labels, SapiService sapi) {
        this.labels = labels;
        this.sapi = sapi;
    }

    public static CollaborativeLabelsManager create() {
        return new CollaborativeLabelsManager(Controller.getInstance().getLabels(), LabelSapiManager.create());
    }


    @Override
    public RecordCursor openTable(String filterStr, boolean grouped) {
        AppLogger.debug("CollaborativeLabelsManager", () -> "Loading the collaborative labels from DB");
        RecordCursor queryCursor = null;
        try {
            Table labelsTable = labels.getLabelsTable();
            Table itemLabelsTable = labels.getItemLabelsTable();

            String tableName = labelsTable.getName();
            String joinString = labels.buildGalleryDocsJoinClause();

            labelsTable.open();
            itemLabelsTable.open();

            // With a null filter no ordering is requested; otherwise the order clause is built for
            // the labels table name.
            String sortOrder = filterStr != null ? Labels.buildSingleOrderBy(tableName, filterStr, grouped) : null;
            // Both table names and the item-labels label_id column are passed along with the join
            // clause, so each row is keyed by a label id.
            queryCursor = labelsTable.query(
                    null,
                    null,
                    joinString,
                    null,
                    tableName + ", " + itemLabelsTable.getName(),
                    itemLabelsTable.getName() + ".label_id",
                    null,
                    sortOrder,
                    null,
                    true);

        } catch (Exception e) {
            // The exception is swallowed here, so callers must handle a null cursor.
            AppLogger.error("CollaborativeLabelsManager", () -> "Error reading the collaborative labels from DB", e);
        }
        return queryCursor;
    }

    @Override
    public void updateLabel(Label label, boolean collaborative) throws Exception {
        try {
            AppLogger.debug("CollaborativeLabelsManager", () -> String.format("Settings collaborative flag for label with guid %s, new value %s", label.getGuid(), String.valueOf(collaborative)));
            // Remote update first: if it throws, the catch below logs and rethrows before the
            // label object or the DB record is changed.
            sapi.setLabelCollaborative(label.getGuid(), collaborative);
            AppLogger.debug("CollaborativeLabelsManager", () -> "SAPI called with success. Going to update the DB");
            label.setIsCollaborative(collaborative);
            Table labelTable = labels.getLabelsTable();
            StorageRecord r = labels.getLabelRecord(label.getId());
            // The flag is stored as a long, 1 for collaborative and 0 otherwise.
            r.setLong(r.getFieldIndex("collaborative"), collaborative ? 1L : 0L);
            MediaMetadataUtils.saveItem(r, labelTable);

        } catch (Exception e) {
            AppLogger.error("CollaborativeLabelsManager", () -> "Error setting label collaboration for label: " + label.getGuid(), e);
            throw e;
        }
    }
}
