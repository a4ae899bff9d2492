/*
 * Adds the collaborative column to the labels store and treats an already existing column as
 * success, so the upgrade can be recorded as done.
 */
package com.gallavio.client.upgrade.easy;

import android.database.sqlite.SQLiteException;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.AppLogger;

/**
 * Upgrade adding the collaborative column to the labels
 */

public class AddCollaborativeColumnUpgrader implements Upgrader {

    @Override
    public boolean upgrade() {

        try {
            getLabels().addCollaborativeColumn();
        } catch (SQLiteException e) {
            // Only a SQLite error whose message contains "duplicate column" counts as success; a
            // null message or any other text logs an error and returns false.
            if (e.getMessage() == null || !e.getMessage().contains("duplicate column")) {
                AppLogger.error("AddCollaborativeColumnUpgrader",
                        () -> "Error upgrading", e);
                return false;
            }
            AppLogger.info("AddCollaborativeColumnUpgrader",
                    () -> "Seems the column already exists, this is not an error ", e);
            return true;
        } catch (Exception e) {
            AppLogger.error("AddCollaborativeColumnUpgrader",
                    () -> "Error upgrading", e);
            return false;
        }

        return true;
    }

    /**
     * Protected so a subclass can supply another Labels instance.
     */
    protected Labels getLabels() {
        return Controller.getInstance().getLabels();
    }
}
