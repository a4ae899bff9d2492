/*
 * Drives the welcome controls for basic authentication. setupView makes the main button a signup
 * or a login action, depending on whether account creation is enabled; the other action becomes a
 * clickable link or is hidden. Signup opens either a web view for a result or the terms of service
 * screen, while login opens the login screen and closes this one. When the web signup returns, its
 * encoded credentials are decoded and passed to the login screen for automatic sign-in.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.util.AppLogger;

import app.di.TextViewUtils;
import app.core.encoding.Base642;

import java.util.HashMap;
import java.util.Map;

public class BasicWelcomeHandler extends WelcomeScreenHandler {

    private final ScreenNavigator navigator;
    private final Customization customization;

    public BasicWelcomeHandler(Activity activity) {
        super(R.layout.lay_default_welcome_overlay, activity);

        // Both are built from the application context; this customization decides web signup,
        // while setupView reads account creation from Controller's customization.
        navigator = AndroidDisplayManager.getDisplayManager(getActivity().getApplicationContext());
        customization = new AndroidCustomization(activity.getApplicationContext());
    }

    private void onSignupSelected(View v) {
        AppLogger.trace("BasicWelcomeScreenHandler", () -> "signupButtonSelected");
         // The web path keeps the welcome screen open because the web view's reply comes back
         // through handleActivityResult; the terms path requests signup once the terms are
         // accepted, then closes this screen.
         if (customization.isWebSignupEnabled()) {
             Map<String, Object> params = new HashMap<>();
             params.put("PARAM_URL",customization.getWebSignupUrl());
             params.put("PARAM_CALLBACK",customization.getWebSignupCallback());
             navigator.showScreenForResult(Controller.ScreenID.WEB_VIEW_SCREEN_ID, getScreen(), params);
         } else {
             Map<String, Object> params = new HashMap<String, Object>();
             params.put("signup_on_accept", true);
             navigator.showScreenWithParams(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, params);
             navigator.closeScreen(getScreen());
         }
    }

    private void onLoginSelected() {
        AppLogger.trace("BasicWelcomeScreenHandler", () -> "loginButtonSelected");
        navigator.showScreen(Controller.ScreenID.LOGIN_SCREEN_ID);
        navigator.closeScreen(getScreen());
    }

    @Override
    public void setupView(View parent) {
        super.setupView(parent);

        Customization customization = Controller.getInstance().getCustomization();
        boolean signupEnabled = customization.isAccountCreationEnabled();

        if (signupEnabled) {
            Button mainActionButton = (Button) parent.findViewById(R.id.welcomescreen_main_action);
            mainActionButton.setText(R.string.welcome_screen_get_started_button);
            mainActionButton.setOnClickListener(v -> onSignupSelected(v));

            String formatted = getActivity().getResources().getString(R.string.welcome_screen_login_link);
            String label = getActivity().getResources().getString(R.string.welcomescreen_btnLogin);
            // Puts the login label into the ${LOGIN_TEXT} placeholder so that only the label is
            // made clickable within the sentence.
            formatted = formatted.replace("${LOGIN_TEXT}", label);

            TextView secondaryAction = (TextView) parent.findViewById(R.id.welcomescreen_second_action);
            TextViewUtils.setClickableText(secondaryAction,
                    TextViewUtils.createClickableText(formatted, label, () -> onLoginSelected()));
            secondaryAction.setVisibility(View.VISIBLE);
        } else {
            Button loginButton = (Button) parent.findViewById(R.id.welcomescreen_main_action);
            loginButton.setText(R.string.welcomescreen_btnLogin);
            loginButton.setOnClickListener(v -> onLoginSelected());

            TextView signupLink = (TextView) parent.findViewById(R.id.welcomescreen_second_action);
            // INVISIBLE rather than GONE keeps the link's space in the layout.
            signupLink.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result whose request code equals the web view screen ID's
        // ordinal and that carries RESULT_TITLE.
        if (requestCode == Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal()
                && resultCode == Activity.RESULT_OK
                && data.hasExtra("RESULT_TITLE")) {
            String result = data.getStringExtra("RESULT_TITLE");
            try {
                String decodedData = Base642.decode(result, "UTF-8");
                // Limit 2 splits at the first colon only, so "user:pa:ss" yields user and "pa:ss";
                // text without a colon gives one part and no login.
                String[] split = decodedData.split(":", 2);
                if (split.length == 2) {
                    performAutoLogin(split[0], split[1]);
                }
            } catch (Exception e) {
                AppLogger.error("BasicWelcomeScreenHandler", () -> "Failed to parse credentials", e);
            }
        }
    }

    /**
     * Hands the credentials to the login screen as parameters and closes the welcome screen.
     */
    private void performAutoLogin(String username, String password) {
        AppLogger.trace("BasicWelcomeScreenHandler", () -> "performAutoLogin");

        Map<String, Object> params = new HashMap<>();
        params.put("AUTO_LOGIN_USERNAME", username);
        params.put("AUTO_LOGIN_PASSWORD", password);

        navigator.showScreenWithParams(Controller.ScreenID.LOGIN_SCREEN_ID, params);
        navigator.closeScreen(getScreen());
    }
}
