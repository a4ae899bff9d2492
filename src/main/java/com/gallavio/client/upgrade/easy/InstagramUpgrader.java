package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;

import app.db.SourceContext;

import java.util.Arrays;

public class InstagramUpgrader implements Upgrader {
    @Override
    public boolean upgrade() {
        //Check if the custom source exists (it should)
        Controller controller = Controller.getInstance();
        SourceContext customSource = controller.getContentStore().getSourceContext(2048);
        // The media type and origin filter are applied only when source 2048 exists; otherwise
        // false keeps the upgrade pending.
        if (customSource != null) {
            //Update the mediaType of the custom source
            customSource.getConfig().setSourceStatus(159);

            //Add origin filter for custom source
            customSource.getConfig().setPendingOrigins(Arrays.asList("instagram"));
            customSource.getConfig().save();

            return true;
        } else {
            //the custom source doesn't exist, so don't do anything.
            return false;
        }
    }
}
