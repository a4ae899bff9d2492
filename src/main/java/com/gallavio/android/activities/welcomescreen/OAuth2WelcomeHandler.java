/*
 * Sets up the welcome controls for OAuth2. The main button opens the OAuth2 web view screen. When
 * account creation is enabled and a signup URL is configured, the secondary text becomes a link
 * that opens that URL in whichever app handles ACTION_VIEW for it. Neither action closes the
 * welcome screen.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.StringUtils;

/**
 * Shows a simple Login button.
 * */
public class OAuth2WelcomeHandler extends WelcomeScreenHandler {

    /**
     * Read from Controller when the handler is constructed, and used by both setupView and the
     * signup link.
     */
    private Customization customization = Controller.getInstance().getCustomization();

    public OAuth2WelcomeHandler(Activity activity) {
        super(R.layout.lay_default_welcome_overlay, activity);
    }

    private void onOAuth2LoginSelected(View v) {
        AndroidDisplayManager.getDisplayManager(getActivity().getApplicationContext())
                .showScreen(Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID);
    }

    private void onSignupLinkClicked(View v) {
        // The URL is read again at tap time rather than captured when the link is built.
        Intent signupRequestIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customization.getOAuth2SignupUrl()));
        getActivity().startActivity(signupRequestIntent);
    }

    @Override
    public void setupView(View parent) {
        super.setupView(parent);

        Button oauthLoginButton = (Button) parent.findViewById(R.id.welcomescreen_main_action);
        oauthLoginButton.setText(R.string.welcomescreen_btnLogin);
        oauthLoginButton.setOnClickListener(v -> onOAuth2LoginSelected(v));

        if (customization.isAccountCreationEnabled()) { // accounts creation enabled

            String signupUrlString = customization.getOAuth2SignupUrl();

            // A blank URL leaves the secondary text untouched, so no signup link appears.
            if (StringUtils.isNotBlank(signupUrlString)) {
                TextView signupLink = (TextView) parent.findViewById(R.id.welcomescreen_second_action);
                // LinkMovementMethod is needed for the ClickableSpan below to receive taps.
                signupLink.setMovementMethod(LinkMovementMethod.getInstance());
                signupLink.setVisibility(View.VISIBLE);

                String text = parent.getResources().getString(R.string.welcomescreen_oauth2_signup_button);
                SpannableString ssb = new SpannableString(text);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        onSignupLinkClicked(widget);
                    }
                };
                // The span runs from 0 to the text's length, so a tap anywhere on the text opens
                // the signup URL.
                ssb.setSpan(clickableSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                signupLink.setText(ssb);
            }
        }
    }

}
