/*
 * Config action whose callback shows the marketing frames notification; it can execute only while
 * picture editing is reported active.
 */
package com.gallavio.client.controller;

import com.gallavio.dal.EditPictureFeature;

public class CapabilityController extends ConfigAction {
    public CapabilityController(Controller controller) {
        super(controller, new Callback(() -> controller.getNotificationController().showMarketingFramesNotification()));
    }

    @Override
    public boolean canExecute() {
        return EditPictureFeature.getInstance().isEditPictureActive();
    }
}
