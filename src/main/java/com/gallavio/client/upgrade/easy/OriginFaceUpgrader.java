package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.FaceFeatureCompat;

/**
 * Upgrade test for FACE support
 */

class OriginFaceUpgrader implements Upgrader {

    @Override
    public boolean upgrade() {
        // Returning false when the feature is off keeps the upgrade pending, so it runs once the
        // feature is enabled.
        if (!new FaceFeatureCompat().isEnabled()) {
            return false;
        }

        if (Controller.getInstance().getContentStore().getSourceContext(2048) == null) {
            return false;
        }
        long lastSyncTime = Controller.getInstance().getContentStore().getSourceContext(2048).getConfig().getLastSyncEndTime();
        // A zero last sync time means the app has never synced; the upgrade stays pending until
        // the first sync.
        if (lastSyncTime == 0) {
            //don't do anything if the app has not been set up yet
            return false;
        }

        Controller.getInstance().getConfiguration().addPendingLabelsOrigin(Labels.Origin.FACE);
        return true;
    }
}
