package com.gallavio.android.controller;

import android.accounts.Account;

import com.gallavio.android.AndroidAccounts;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginScreenController;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.ui.RegistrationScreen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;

import app.core.services.AppServices;

/**
 * Handle tasks for the login screen.
 */
public class AndroidAccountController extends LoginScreenController {

    public AndroidAccountController(Controller controller,
                                    RegistrationScreen view,
                                    PlatformFeatures features,
                                    DialogManager dialogsManager) {
        super(controller, view, features, dialogsManager);
    }

    /**
     * The account-change check applies only when no network is connected or connecting. With no
     * system account yet, login goes ahead with no prompt.
     */
    @Override
    public void saveAccount() {
        Account currentAccountInSystem =
            AndroidAccounts.getAccount(view.getActivity2());

        boolean accountChanged =
            (PlatformLocator.getPlatformFeatures().isDisconnected() &&
             hasAccountChanged());

        // The confirmation is needed only when an account already exists in the system and the
        // credentials differ from it.
        if (accountChanged && currentAccountInSystem != null) {
            // If the current account in the system is the old
            // one, ask the user if he really wants to switch

            String continueLabel = getStrings().lookup("dialog_continue");
            String cancelLabel = getStrings().lookup("dialog_cancel");
            // When contacts can be reset and a native address book exists, the switch is handled
            // by the reset, so the dialog is skipped.
            if (customization.isContactsResetEnabled() && ((AndroidConfiguration)configuration).hasNativeAddressBook()) {
                // Resetting contacts enabled, go on with the login
                super.saveAccount();
            } else {
                String msg = getStrings().lookup("alert_credentials_changed_contacts_reset");

                // Continue goes on with the login; cancel does nothing, so the user stays on the
                // login screen.
                PlatformLocator.getScheduler().showTwoButtonDialog(view, "", msg, continueLabel, () -> super.saveAccount(), cancelLabel, () -> {});
            }
        } else {
            super.saveAccount();
        }
    }

    public void showInvalidCredentialsWarning() {
        AutologoutWarningDisplayer.showInvalidCredentialsWarning(controller, view);
        new NotificationController(controller).showChangedCredentialsNotification();
    }

    public void showUserDeletedDialog() {
        AutologoutWarningDisplayer.showUserDeletedDialog(controller, view);
    }

    public void showUserDisabledDialog() {
        AutologoutWarningDisplayer.showUserDisabledDialog(controller, view);
    }
}
