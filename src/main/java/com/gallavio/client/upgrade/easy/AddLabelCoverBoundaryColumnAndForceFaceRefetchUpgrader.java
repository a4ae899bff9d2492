package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.AppLogger;

/**
 * Upgrade adding the cover boundary column to the labels and forcing a refetch of the FACE labels
 */

class AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader implements Upgrader {

    @Override
    public boolean upgrade() {

        try {
            // The refetch of FACE labels is queued only if the column add succeeds.
            getLabels().addCoverBoundaryColumn();

            Controller.getInstance().getConfiguration().addPendingLabelsOrigin(Labels.Origin.FACE);
            // Any exception returns false, so both steps are tried again on the next run.
            return true;
        } catch (Exception e) {
            AppLogger.error("AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader",
                    () -> "Error adding cover boundary column", e);
        }

        return false;
    }

    protected Labels getLabels() {
        return Controller.getInstance().getLabels();
    }
}
