/*
 * Shows the three forced-logout notices: a crouton when credentials are rejected, and modal
 * dialogs when the user is disabled or deleted. Each static method logs at trace level and
 * resolves its text through the controller's core services. Display goes through the UI state or
 * the platform scheduler. The two dialogs reset the matching configuration flag only in the
 * callback passed to showMessageDialog, so each flag stays set until that callback runs.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

public class AutologoutWarningDisplayer {

    private static final String LOGTAG = "AutologoutWarningDisplayer";

    public static void showInvalidCredentialsWarning(Controller controller, ScreenContext ui) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(LOGTAG, "Show warning force logout because credentials incorrect");
        }
        String message = controller.getCoreServices().lookup("warning_bar_invalid_credentials");
        CroutonContent content = new CroutonContent(message, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        // The crouton is categorised as an error notification and shown on the screen's activity,
        // not on the ScreenContext itself.
        controller.getUiState().showCrouton(content, ui.getActivity2());
    }

    public static void showUserDisabledDialog(Controller controller, ScreenContext ui) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(LOGTAG, "Show dialog force logout because user disabled");
        }
        Configuration configuration = controller.getConfiguration();
        MessageResolver messageResolver = controller.getCoreServices();

        // The configuration is captured in the lambda, so the disabled flag is reset later, when
        // the scheduler invokes the callback, not at call time.
        PlatformLocator.getScheduler().showMessageDialog(ui,
                null,
                messageResolver.lookup("message_user_disabled"),
                messageResolver.lookup("dialog_continue"),
                () -> configuration.setUserDisabled(false));
    }

    public static void showUserDeletedDialog(Controller controller, ScreenContext ui) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(LOGTAG, "Show dialog force logout because user deleted");
        }
        Configuration configuration = controller.getConfiguration();
        MessageResolver messageResolver = controller.getCoreServices();

        // Same pattern as the disabled dialog: the deleted flag is reset only when the callback
        // runs.
        PlatformLocator.getScheduler().showMessageDialog(ui,
                null,
                messageResolver.lookup("message_user_deleted"),
                messageResolver.lookup("dialog_ok"),
                () -> configuration.setUserDeleted(false));
    }

}
