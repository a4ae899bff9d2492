/*
 * Marks a refresh of collaborative labels from the server as pending in the configuration and then
 * schedules a save; an exception from either step is logged and returns false.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

public class TriggerCollaborativeLabelFromServerUpgrader implements Upgrader {
    @Override
    public boolean upgrade() {
        try {
            Controller.getInstance().getConfiguration().setRefreshCollaborativeLabelPending(true);
            Controller.getInstance().getConfiguration().scheduleSave();
            return true;
        } catch (Exception e) {
            AppLogger.error("TriggerCollaborativeLabelFromServerUpgrader",
                    () -> "Error during upgrade", e);
        }
        return false;
    }
}
