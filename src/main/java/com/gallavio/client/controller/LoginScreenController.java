/*
 * Extends the shared account logic with a way to leave the login screen for the screen it should
 * lead to.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.RegistrationScreen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.util.AppLogger;

/**
 * This class manages the Login screen.
 */
public class LoginScreenController extends AccountScreenBaseController {

    public LoginScreenController(Controller controller, RegistrationScreen view,
                                 PlatformFeatures networkStatus, DialogManager messenger) {
        super(controller, view, networkStatus, messenger);
    }

    @Override
    public void loadCredentials() {
        super.loadCredentials();
    }

    /**
     * Clears the credentials-dirty flag, resumes the login screen, then shows the target from
     * getLoginTargetScreen when one is defined. Any exception from navigation is logged with the
     * target ID and returns false; true means both steps finished.
     */
    public boolean showPreviousScreen() {
        configuration.setCredentialsDirty(false);
        Controller.ScreenID nextScreenId = getLoginTargetScreen();
        try {
            screenManager.resumeScreen(getLoginScreen());
            if(nextScreenId != Controller.ScreenID.UNDEFINED_SCREEN_ID) {
                screenManager.showScreen(nextScreenId);
            }
            return true;
        } catch (Exception e) {
            AppLogger.error("LoginScreenController", "Cannot show previous screen: " + nextScreenId);
            return false;
        }
    }

    /**
     * The cast holds while view is still the RegistrationScreen given to the constructor.
     */
    public RegistrationScreen getLoginScreen() {
        return (RegistrationScreen)view;
    }
}
