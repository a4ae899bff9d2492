/*
 * Adds the client properties column to the family items metadata, reached through the controller's
 * content store and family plugin, and reports whether that worked.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.util.AppLogger;

/**
 * Upgrade adding the client properties column to the Family source
 */

public class AddClientPropertiesColumnToFamilyUpgrader implements Upgrader {

    private FamilyItemsMetadata getFamilySource() {
        return Controller.getInstance().getContentStore().getFamilyPlugin().getItemsMetadata();
    }

    @Override
    public boolean upgrade() {

        // Any exception, including one raised for a column that already exists, is logged and
        // returns false.
        try {
            getFamilySource().addClientPropertiesColumn();
        } catch (Exception e) {
            AppLogger.error("AddClientPropertiesColumnToFamilyUpgrader",
                    () -> "Error upgrading", e);
            return false;
        }

        return true;
    }
}
