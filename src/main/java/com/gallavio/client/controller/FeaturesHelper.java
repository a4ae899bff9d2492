/*
 * Answers whether a server feature is enabled by asking ServerCaps, turning any exception into a
 * logged false so that callers never see the failure. The static shortcut builds a fresh helper
 * from the controller singleton on every call.
 */
package com.gallavio.client.controller;

import com.gallavio.util.AppLogger;

public class FeaturesHelper {

    private static String TAG = "FeaturesHelper";

    private final ServerCaps serverCaps;

    public FeaturesHelper(ServerCaps serverCaps) {
        this.serverCaps = serverCaps;
    }

    @Deprecated
    public static boolean isFeatureEnabled(ServerCaps.Feature feature) {
        return new FeaturesHelper(ServerCaps.of(Controller.getInstance())).checkFeature(feature);
    }

    public boolean checkFeature(ServerCaps.Feature feature) {
        try {
            return serverCaps.isEnabled(feature);
        } catch (Exception e) {
            AppLogger.error(TAG, () -> "Error getting if a feature is enabled. Returning false", e);
            return false;
        }
    }
}
