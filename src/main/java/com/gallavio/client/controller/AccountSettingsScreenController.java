/*
 * Ties an account settings screen to shared UI services. It reads the screen's connected state,
 * shows a discard-changes confirmation and sets the screen title to the profile name.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;
import com.gallavio.client.ui.ConnectionScreen;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.util.bus.BusMessage;

public class AccountSettingsScreenController {

    private ScreenNavigator dialogs;
    private MessageResolver translator;
    private ConnectionScreen screen;

    public AccountSettingsScreenController(
            Controller controller,
            ConnectionScreen screen) {
        // The message resolver and the screen navigator are taken from the controller once, at
        // construction.
        this.translator = controller.getCoreServices();
        this.dialogs = controller.getUiState();
        this.screen = screen;
    }

    public boolean isChangeDiscardable() {
        return screen.isConnected();
    }

    public void confirmDiscardChanges() {
        String warningMessage = translator.lookup("account_prompt_discard_changes");
        // Confirming calls the screen's onConnected, and cancelling does nothing.
        Runnable resume = () -> screen.onConnected();
        Runnable cancel = () -> {};
        dialogs.showConfirmation(
                screen,
                warningMessage,
                resume, cancel, 0L);
    }

    public void setProfileName(String username) {
        dialogs.showTitle(screen, username);
    }

    public static class ProfileUpdatedMessage extends BusMessage {

    }
}
