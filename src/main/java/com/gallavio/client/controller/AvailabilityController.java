/*
 * Action whose callback opens the display manager's panel.
 */
package com.gallavio.client.controller;

import app.tvpanel.ProfileTvPanelStatus;

public class AvailabilityController extends ConfigAction {

    public AvailabilityController(Controller controller) {
        super(controller, new Callback(() -> controller.getDisplayManager().openPanel()));
    }

    @Override
    public boolean canExecute() {
        // Allowed only if the panel is enabled and has entries, and the TV flag read from the
        // notifier is false.
        return controller.getCustomization().isPanelEnabled() &&
                !controller.getCustomization().getPanelEntries().isEmpty() &&
                !ProfileTvPanelStatus.readTvEnabledFlag(controller.getNotifier());
    }
}
