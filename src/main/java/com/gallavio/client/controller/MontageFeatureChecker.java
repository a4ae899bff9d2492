/*
 * Reports montages as available only when the platform resources are enabled and the configured
 * sync mode equals 2, both read on every call.
 */
package com.gallavio.client.controller;

import com.gallavio.platform.PlatformLocator;

public class MontageFeatureChecker {
    public static boolean isMontageAvailable(){
        // both values are read before being combined
        boolean isEnabled = PlatformLocator.getResources().isEnabled();
        int sourceStoreMode = Controller.getInstance().getConfiguration().getSyncMode();
        return (isEnabled                                       &&
                sourceStoreMode == 2);
    }
}
