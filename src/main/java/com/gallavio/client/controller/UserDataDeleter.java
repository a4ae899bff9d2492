/*
 * Wipes the signed-in user's local state: it shuts down the content store, clears the services
 * cache, resets configuration and quota data, resets label tables, cancels sync, disables
 * notifications and empties the LRU and util caches.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.QuotaHandler;
import com.gallavio.client.source.Labels;
import com.gallavio.util.AppLogger;

import app.core.services.AppServices;
import app.db.SourceRegistry;

import java.util.Arrays;

public class UserDataDeleter {

    private Controller controller;
    private SourceRegistry dataManager;

    public UserDataDeleter(Controller controller) {
        this.controller = controller;
        this.dataManager = controller.getContentStore();
    }

    /**
     * An exception from any step ends the method, and the later steps do not run.
     */
    public void resetUserData() {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("UserDataDeleter", "resetUserData");
        }

        // Shutdown the content manager
        dataManager.shutdown();

        //reset the services
        controller.getServices().clearCache();

        // Reset the sync timestamps
        byte[] timestamps = new byte[1];
        Arrays.fill(timestamps, (byte) 1);
        controller.getConfiguration().setUserPicture(timestamps);
        controller.getConfiguration().resetToDefaults();

        // reset all the data related to quota counting
        new QuotaHandler(controller.getConfiguration()).clearQuota();

        new Labels().resetLabelTables();
        AppServices.getInstance().getScheduler().cancelSync();
        controller.getNotificationController().disableNotifications();
        // Clear the caches
        controller.getLruCache().evictAll();
        // Cache clearing comes last, after labels, sync and notifications are reset.
        controller.getUtils().clear();
    }
}
