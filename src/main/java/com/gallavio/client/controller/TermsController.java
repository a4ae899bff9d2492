/*
 * Handles the terms-and-conditions screen. onAcceptClicked checks the stored acceptance and either
 * closes the screen or shows an error and logs out. onTermsResult reacts to the user's choice by
 * showing a network error, moving to sign-up or reopening the agreement. attachScreen must run
 * first, since both paths call the screen it stores.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.FinishableScreen;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository;
import com.gallavio.util.AppLogger;

public class TermsController implements ViewLifecycle {

    private final Controller controller;
    private final ScreenNavigator navigator;
    private final PlatformFeatures platformFeatures;
    private final TermsAndConditionsRepository termsRepository;
    private FinishableScreen screen;

    public TermsController(Controller controller, TermsAndConditionsRepository termsRepository) {
        this.controller = controller;
        this.navigator = controller.getUiState();
        this.platformFeatures = PlatformLocator.getResources();
        this.termsRepository = termsRepository;
    }

    /**
     * The tag argument is not stored.
     */
    public void attachScreen(FinishableScreen screen, String tag) {
        this.screen = screen;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResume(ScreenContext context) {

    }

    @Override
    public void onPause() {

    }

    /**
     * Exit the application when the accept button is pressed and terms and
     * conditions are not accepted.
     */
    public void exitApplication() {
        AppLogger.trace("TermsScreenController", () -> "Exiting application");

        try {
            // Logs out back to the screen chain; any exception is logged rather than passed to the
            // caller.
            this.controller.getIpHandler().logoutToScreen();
        } catch (Exception e) {
            AppLogger.error("TermsScreenController", () -> "Cannot instantiate next screen", e);
        }
    }

    /**
     * Handles the accept button being pressed.
     */
    public void onAcceptClicked() {


        // Blocks the calling thread until the repository emits the acceptance flag.
        if (!(Boolean) this.termsRepository.isAccepted().blockingGet()) {
            AppLogger.debug("TermsScreenController", () -> "Terms not accepted");
            String title = this.controller.getCoreServices().lookup("share_error_generic_error");
            this.navigator.showError(screen, title);
            // Logout runs after the error is shown, and the early return keeps the screen from
            // being closed.
            this.exitApplication();
            return;
        }

        screen.onClose();
    }

    /**
     * Called to indicate if the agreement was accepted or not.
     *
     * @param accepted True if accepted, False otherwise.
     */
    public void onTermsResult(boolean accepted) {

        // Being offline overrides the user's choice: with no connection only the error is shown,
        // whatever accepted is; a null platformFeatures skips the check.
        if (platformFeatures != null && !platformFeatures.isNetworkConnected()) {
            String message = this.controller.getCoreServices().lookup("terms_and_conditions_network_error");
            this.navigator.showError(screen, message);
        } else if (accepted) {
            this.navigator.showScreen(Controller.ScreenID.SIGNUP_SCREEN_ID);
            // Sign-up is opened before this screen finishes.
            screen.finish();
        } else {
            screen.onOpen();
        }
    }
}
