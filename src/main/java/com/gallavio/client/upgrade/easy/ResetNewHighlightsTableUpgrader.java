/*
 * Calls clearHighlights on the new highlights repository singleton and returns true on success;
 * any exception is logged and makes the result false.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.util.AppLogger;

public class ResetNewHighlightsTableUpgrader implements Upgrader {
    @Override
    public boolean upgrade() {
        try {
            NewHighlightsRepository.getInstance().clearHighlights();
            return true;
        } catch (Exception e) {
            AppLogger.error("ResetNewHighlightsTableUpgrader",
                    () -> "Error upgrading", e);
            return false;
        }
    }
}
