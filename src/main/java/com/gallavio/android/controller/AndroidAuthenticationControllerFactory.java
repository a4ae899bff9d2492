/*
 * Supplies the Android login handler for the OAuth2 screen, built from the screen view, the
 * controller and the Context kept here.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginController;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.ui.AuthScreen;
import com.gallavio.platform.PlatformLocator;

/**
 * Android specialization of OAuth2ScreenController
 */
public class AndroidAuthenticationControllerFactory extends OAuth2ScreenController {

    private Context context;

    public AndroidAuthenticationControllerFactory(AuthScreen view, Controller controller,
            Context context) {
        super(view, controller);
        this.context = context;
    }

    @Override
    protected LoginController createTokenHandler() {
        // The view serves as both screen and update listener, no Refreshable is given, and the
        // platform scheduler acts as dialog manager; the constructor throws if the view's activity
        // is not an Activity.
        return new AndroidAuthenticationController(view, controller,
                view, context, PlatformLocator.getScheduler());
    }
}
