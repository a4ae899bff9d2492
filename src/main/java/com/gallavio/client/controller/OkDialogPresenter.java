/*
 * Shows a message dialog with the given title and one localized OK button whose action is empty.
 * Only the string resolver is kept from the controller.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;

import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformLocator;

public class OkDialogPresenter {

    protected MessageResolver strings;

    public OkDialogPresenter(ScreenNavigator screen, Controller controller) {
        this.strings = controller.getCoreServices();
    }

    public void showOkDialog(ScreenContext owner, String title) {
        String tag = "";
        PlatformLocator.getScheduler().showTitledMessageWithAction(owner, tag, title, strings.lookup("dialog_ok"), () -> {
        });
    }
}
