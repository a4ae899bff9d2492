package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.AppLogger;

/**
 * Visual part of the {@link AndroidWelcomeScreen}. Provides association between the specific
 * authentication layout (some required views) and the rules used to react on view's actions
 * */
public abstract class WelcomeScreenHandler {

    private final Activity activity;
    private final int layoutId;

    public WelcomeScreenHandler(int layoutId, Activity activity) {
        this.layoutId = layoutId;
        this.activity = activity;
    }

    /**
     * Auth type 0 means basic login, and type 1 means custom providers. Any other value stops with
     * an IllegalStateException, so a new type must be added here.
     */
    public static WelcomeScreenHandler create(Activity activity) {
        Customization customization = new AndroidCustomization(activity.getApplicationContext());

        switch (customization.getAuthType()) {
            case 0:
                return new BasicWelcomeHandler(activity);
            case 1:
                // Every custom provider other than MOBILECONNECT uses the OAuth2 handler.
                switch (customization.getCustomAuthProvider()) {
                    case MOBILECONNECT:
                        return new MobileConnectWelcomeHandler(activity);
                    default:
                        return new OAuth2WelcomeHandler(activity);
                }
            default:
                throw new IllegalStateException("Invalid auth type: " + customization.getAuthType());
        }
    }

    /**
     * Manages possible errors in last session: show a dialog and reset the session.
     * - user disabled
     * - user deleted
     */
    private void checkSessionErrors() {
        Configuration configuration = Controller.getInstance().getConfiguration();

        // session closed with HTTP 403 ERROR (user disabled)
        if (configuration.isUserDisabled()) {
            AppLogger.trace("WelcomeScreenHandler", () -> "Last session encounter an HTTP 403 ERROR, user disabled. "
                    + "Forced logout and dialog shown to user.");
            AutologoutWarningDisplayer
                    .showUserDisabledDialog(Controller.getInstance(), getScreen());
        }
        // session closed because the user was deleted
        if (configuration.isUserDeleted()) {
            AppLogger.trace("WelcomeScreenHandler", () -> "Last session encounter a user deleted ERROR. "
                    + "Forced logout and dialog shown to user.");
            AutologoutWarningDisplayer
                    .showUserDeletedDialog(Controller.getInstance(), getScreen());
        }
    }

    public int getLayoutId() {
        return layoutId;
    }

    protected ScreenContext getScreen() {
        // The cast requires the activity to implement ScreenContext. It fails at runtime
        // otherwise.
        return (ScreenContext) activity;
    }
    protected Activity getActivity() {
        return activity;
    }

    /**
     * Provides simple setup of the view, subclasses should call super to gain {@code parent} setup
     * */
    public void setupView(View parent) {
        // Session-error dialogs come up when the view is first set up, so subclasses that skip
        // super lose them.
        checkSessionErrors();
    }

    /**
     * @param requestCode  The integer request code originally supplied to
     *                     startActivityForResult(), allowing you to identify who this
     *                     result came from.
     * @param resultCode   The integer result code returned by the child activity
     *                     through its setResult().
     * @param data         An Intent, which can return result data to the caller
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing, subclasses to take necessary action
    }
}
