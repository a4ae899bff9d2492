package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;

import app.db.SourceContext;

import java.util.Collections;

public class InstagramForFamilyUpgrader implements Upgrader {
    @Override
    public boolean upgrade() {
        //Check if the custom source exists (it should)
        Controller controller = Controller.getInstance();
        // If the source is missing, false keeps this upgrade pending, so it is retried on every
        // run.
        SourceContext instagram = controller.getContentStore().getSourceContext(1024);
        if (instagram == null) {
            //the instagram source doesn't exist, so don't do anything.
            return false;
        }

        //Update the mediaType of the instagram source
        instagram.getConfig().setSourceStatus(159);

        //Add origin filter for custom source
        instagram.getConfig().setPendingOrigins(Collections.singletonList("instagram"));
        // The media type and origin changes only persist once save is called.
        instagram.getConfig().save();

        return true;
    }
}
