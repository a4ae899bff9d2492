/*
 * Config action that shows a notification when the expand-phone alert setting is on and the device
 * is low on space but not yet full.
 */
package com.gallavio.client.controller;

import com.gallavio.platform.PlatformLocator;

public class NetworkAvailableController extends ConfigAction {


    public NetworkAvailableController(Controller controller) {
        // Showing the low-space notification is the action this runs when canExecute holds.
        super(controller, new Callback( () -> controller.getNotificationController().showWelleZaNormalNotification() ));
    }

    @Override
    public boolean canExecute() {
        // A full storage blocks it, so it fires only while space is low and not yet exhausted.
        return controller.getConfiguration().isExpandPhoneAlertEnabled()
                && PlatformLocator.getSpaceSaverController().isLowSpace()
                && !PlatformLocator.getSpaceSaverController().isStorageFull();
    }
}
