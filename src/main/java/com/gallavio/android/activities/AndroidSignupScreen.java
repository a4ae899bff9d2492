package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.core.encoding.Base642;
import app.messages.MessageResolver;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an account. The operator's signup page opens in the app's web view; when it sends back
 * the new credentials the login screen logs in with them. Without a signup page the user goes to
 * the login.
 */
public class AndroidSignupScreen extends ScreenBasicFragmentActivity {

    private static final String TAG = "AndroidSignupScreen";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsignupscreen);

        MessageResolver strings = Controller.getInstance().getCoreServices();
        setTitle(StringUtils.replaceAllOccurrences(strings.lookup("signup_title"), "${APP_NAME}", strings.lookup("app_name")));
        ((TextView) findViewById(R.id.signupscreen_lbltoken)).setText(
                StringUtils.replaceAllOccurrences(strings.lookup("signup_description"), "${APP_NAME}", strings.lookup("app_name")));

        Button signupButton = findViewById(R.id.signupscreen_btnsignup);
        signupButton.setText(strings.lookup("signup_button"));
        signupButton.setOnClickListener(v -> openSignupPage());
    }

    private void openSignupPage() {
        Customization customization = Controller.getInstance().getCustomization();
        if (!customization.isWebSignupEnabled()) {
            openLogin(null);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("PARAM_URL", customization.getWebSignupUrl());
        params.put("PARAM_CALLBACK", customization.getWebSignupCallback());
        Controller.getInstance().getUiState().showScreenForResult(Controller.ScreenID.WEB_VIEW_SCREEN_ID, this, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The signup page gives back the new credentials as Base64 text of "user:password".
        if (requestCode == Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal()
                && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("RESULT_TITLE")) {
            try {
                String[] credentials = Base642.decode(data.getStringExtra("RESULT_TITLE"), "UTF-8").split(":", 2);
                if (credentials.length == 2) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("AUTO_LOGIN_USERNAME", credentials[0]);
                    params.put("AUTO_LOGIN_PASSWORD", credentials[1]);
                    openLogin(params);
                }
            } catch (Exception e) {
                AppLogger.error(TAG, () -> "Failed to read the new credentials", e);
            }
        }
    }

    private void openLogin(Map<String, Object> params) {
        if (params == null) {
            Controller.getInstance().getUiState().showScreen(Controller.ScreenID.LOGIN_SCREEN_ID);
        } else {
            Controller.getInstance().getUiState().showScreenWithParams(Controller.ScreenID.LOGIN_SCREEN_ID, params);
        }
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SIGNUP_SCREEN_ID;
    }
}
