/*
 * Adds the uploaded column to the family items metadata, but only when the server feature for the
 * uploaded field is enabled.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.util.AppLogger;

/**
 * Upgrade adding the uploaded column to the Family source
 */

public class AddUploadedColumnToFamilyUpgrader implements Upgrader {

    private FamilyItemsMetadata getFamilySource() {
        return Controller.getInstance().getContentStore().getFamilyPlugin().getItemsMetadata();
    }

    @Override
    public boolean upgrade() {

        //If the current server doesn't support 'uploaded', don't do the update
        if (!FeaturesHelper.isFeatureEnabled(
                ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            // Returning false here gives the controller a false result to record for this feature,
            // the same as a failed upgrade.
            AppLogger.debug("AddUploadedColumnToFamilyUpgrader",
                    () -> "This feature isn't supported yet");
            return false;
        }

        // Unlike FixAddUploadedColumnToFamilyUpgrader, this treats an error for an already
        // existing column as a failure: it is logged and returns false.
        try {
            getFamilySource().addUploadedColumn();
        } catch (Exception e) {
            AppLogger.error("AddUploadedColumnToFamilyUpgrader",
                    () -> "Error upgrading", e);
            return false;
        }

        return true;
    }
}
