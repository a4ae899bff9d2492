/*
 * Adds the uploaded column to the family items metadata and counts an existing column as success,
 * without checking the server feature.
 */
package com.gallavio.client.upgrade.easy;

import android.database.sqlite.SQLiteException;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.util.AppLogger;

/**
 * Upgrade adding the uploaded column to the Family source, tolerating an already existing column
 */

public class FixAddUploadedColumnToFamilyUpgrader implements Upgrader {

    @Override
    public boolean upgrade() {

        try {
            getFamilySource().addUploadedColumn();
        } catch (SQLiteException e) {
            // A SQLite error whose message contains "duplicate column" is logged as info and falls
            // through to return true; a null message or any other text returns false.
            if (e.getMessage() == null || !e.getMessage().contains("duplicate column")) {
                AppLogger.error("FixAddUploadedColumnToFamilyUpgrader",
                        () -> "Error upgrading", e);
                return false;
            }
            AppLogger.info("FixAddUploadedColumnToFamilyUpgrader",
                    () -> "Seems the column already exists, this is not an error ", e);
        } catch (Exception e) {
            AppLogger.error("FixAddUploadedColumnToFamilyUpgrader",
                    () -> "Error upgrading", e);
            return false;
        }

        return true;
    }

    /**
     * Protected so a subclass can supply another metadata source.
     */
    protected FamilyItemsMetadata getFamilySource() {
        return Controller.getInstance().getContentStore().getFamilyPlugin().getItemsMetadata();
    }
}
