/*
 * Runs the authentication of one external service from a toggle screen. Toggling asks the store to
 * fetch the service asynchronously, with this handler as the callback. onStarted shows a progress
 * dialog. onRefreshed and onAuthenticationFailed hide that dialog, show a failure message naming
 * the service when needed, and set the toggle screen's visibility.
 */
package com.gallavio.client.controller;

import app.messages.MessageResolver;
import com.gallavio.client.services.ExternalServiceStore;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.ToggleScreen;
import com.gallavio.util.StringUtils;

/**
 * Handles the authentication to an external service from a toggle screen
 */
public class ServiceAuthenticationHandler implements
        ExternalServiceStore.RefreshCallback,
        ToggleScreen.ToggleScreenListener{

    /**
     * Static, so it is shared by all handlers. It holds the id returned by the latest
     * showProgressDialog call, and -1 until a dialog has been shown.
     */
    private static int progressId = -1;

    private final ToggleScreen dialog;
    private final ServiceInfo service;
    private final ExternalServiceStore authenticator;
    private final ScreenNavigator progressHelper;
    private final MessageResolver translator;

    public ServiceAuthenticationHandler(ToggleScreen dialog,
                                        ServiceInfo service,
                                        ExternalServiceStore refreshable,
                                        ScreenNavigator messenger,
                                        MessageResolver strings) {
        this.dialog = dialog;
        this.service = service;
        this.authenticator = refreshable;
        this.progressHelper = messenger;
        this.translator = strings;
    }

    @Override
    public void onToggled() {
        authenticator.fetchServiceAsync(service.getServiceKey(), this);
    }

    private void hideProgress() {
        if (progressId != -1) {
            progressHelper.hideProgressDialog(dialog, progressId);
        }
    }

    private void showAuthenticationFailure() {
        // The localized failure text has its ${SERVICE_NAME} placeholder replaced with the
        // service's display name.
        String message = StringUtils.replaceAllOccurrences(
                translator.lookup("service_authentication_failed"),
                "${SERVICE_NAME}",
                service.getDisplayName()
        );
        progressHelper.showErrorMessage(dialog, message);
    }


    private void showProgress() {
        progressId = progressHelper.showProgressDialog(dialog, translator.lookup("message_please_wait"));
    }


    @Override
    public void onStarted() {
        showProgress();
    }


    @Override
    public void onRefreshed(boolean success) {
        hideProgress();
        if (!success) {
            showAuthenticationFailure();
        }
        // The toggle screen stays visible only after a successful refresh; a failure hides it
        // after showing the error.
        dialog.setVisible(success);
    }

    @Override
    public void onAuthenticationFailed() {
        // The progress dialog is hidden before the failure is shown.
        hideProgress();
        showAuthenticationFailure();
        dialog.setVisible(false);
    }

}
