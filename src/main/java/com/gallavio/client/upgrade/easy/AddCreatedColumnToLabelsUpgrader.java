/*
 * Adds a "created" column to the labels table and fills it from each row's last_updated value, all
 * inside one transaction. The column is added with default "0", then every row's _id and
 * last_updated are read. Each full record is fetched again by id, given created equal to
 * last_updated, and written back; for example, a row with last_updated 1500 gets created 1500. The
 * result is true once the transaction ends, and false with an error log if any step throws.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;

import java.io.IOException;

/**
 * Upgrader for the LabelsTable to add a "created" column
 */
public class AddCreatedColumnToLabelsUpgrader implements Upgrader {

    private final Labels labels;

    public AddCreatedColumnToLabelsUpgrader() {
        this(Controller.getInstance().getLabels());
    }

    @Override
    public boolean upgrade() {
        try {
            MetadataTable metadataTable = (MetadataTable) labels.getLabelsTable();
            metadataTable.open();
            metadataTable.beginTransaction();
            try {
                metadataTable.addColumn("created", "long", "0");

                RecordFilter recordFilter = metadataTable.createFilter();

                recordFilter.setProjection(new String[]{
                        "_id",
                        "last_updated"});
                RecordCursor cursor = metadataTable.query(recordFilter);

                // A null cursor skips the copy but still marks the transaction successful.
                while (cursor != null && cursor.hasMoreElements()) {
                    StorageRecord item = cursor.nextElement();
                    StorageRecord updated = metadataTable.getRecord(item.getId());
                    updated.set(updated.indexOf("created"), item.get(item.indexOf("last_updated"), 0L));
                    metadataTable.update(updated, false);
                }
                // Reached only if every row was updated without throwing; otherwise endTransaction
                // runs in the finally block without this mark.
                metadataTable.setTransactionSuccessful();
            } finally {
                try {
                    metadataTable.endTransaction();
                } catch (IOException e) {
                    // nothing to do
                }
            }
            return true;
        } catch (Exception e) {
            AppLogger.error("AddCreatedColumnToLabelsUpgrader",
                    () -> "Error adding 'created' column to database.", e);
            return false;
        }
    }

    public AddCreatedColumnToLabelsUpgrader(Labels labels) {
        this.labels = labels;
    }

}
