/*
 * Gives the welcome screen a single main button, labelled with the firebase login string, that
 * opens the MobileConnect login screen; it adds no secondary action and leaves the welcome screen
 * open.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;

/**
 * Shows a MobileConnect login button.
 * */
class MobileConnectWelcomeHandler extends WelcomeScreenHandler {

    public MobileConnectWelcomeHandler(Activity activity) {
        super(R.layout.lay_default_welcome_overlay, activity);
    }

    private void onMobileConnectSelected(View v) {
        // Gets the display manager from the tapped view's application context rather than from the
        // stored activity.
        AndroidDisplayManager.getDisplayManager(v.getContext().getApplicationContext())
        .showScreen(Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN);
    }
    
    @Override 
    public void setupView(View parent) {
        super.setupView(parent);

        Button mcLoginButton = (Button) parent.findViewById(R.id.welcomescreen_main_action);
        mcLoginButton.setText(R.string.welcomescreen_firebase_login_button);
        mcLoginButton.setOnClickListener(v -> onMobileConnectSelected(v));
    }

}
