/*
 * Runs the upgrade flow that needs an SSO ID. startSsoUpgrade shows a wait dialog and runs
 * GetSsoidTask on a new thread with an UpgradeCallback. The callback stores the status and
 * expiration time it receives. When the SSO ID string arrives, it hides the dialog and either
 * opens the web view with an upgrade URL or shows an error toast. Dialogs appear only while an
 * Activity is held.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import app.messages.MessageResolver;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.GetSsoidTask;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

public class SsoUpgradeController {

    private Customization customization;
    private Configuration configuration;
    private ScreenNavigator screenManager;
    private MessageResolver strings;
    private final OptionalValue<Activity> activityHolder;

    /**
     * -1 means no wait dialog has been shown, and hideWaitDialog then does nothing.
     */
    private int waitDialogId = -1;

    public SsoUpgradeController(Controller controller, OptionalValue<Activity> activityHolder) {
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        this.screenManager = controller.getUiState();
        this.strings = controller.getCoreServices();
        this.activityHolder = activityHolder;
    }

    private void showWaitDialog() {
        if (activityHolder.isPresent())
            waitDialogId = screenManager.showWaitDialog(activityHolder.get(), strings.lookup("sso_integration_message_wait"));
    }

    private void hideWaitDialog() {
        if (activityHolder.isPresent() && waitDialogId != -1)
            screenManager.removeWaitDialog(activityHolder.get(), waitDialogId);
    }

    public void startSsoUpgrade() {
        showWaitDialog();
        ValueSink callback = new UpgradeCallback();
            // The request runs on its own thread, so the caller is not blocked while the SSO ID is
            // fetched.
            new Thread(() -> new GetSsoidTask(callback, configuration).requestSsoid()).start();
    }

    /**
     * Expects setIntValue, and for the URL also setLongValue, before setStringValue. Status -1
     * (never set) only closes the dialog, 0 opens the web view, 1 shows an error toast, and any
     * other value only closes the dialog. The expiration time stays 0 if never set.
     */
    public class UpgradeCallback extends ValueSink {
        private int status = -1;
        private long expirationTime = 0;

        @Override
        public void setStringValue(String ssoid) {
            hideWaitDialog();

            if (status == -1)
                return;

            if (status == 0) {

                String upgradeUrl = buildUpgradeUrl(ssoid, expirationTime);
                if (AppLogger.isLoggable(3))
                    AppLogger.trace("AccountSettingsStorageController", "upgradeLink created");

                // The web view screen receives the upgrade URL under PARAM_URL and the
                // customization's callback URL under PARAM_CALLBACK.
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("PARAM_URL", upgradeUrl);
                arguments.put("PARAM_CALLBACK", customization.getCallbackUrl());

                // With an Activity the screen opens from it; otherwise the navigator's showScreen
                // overload without an Activity is used.
                if (activityHolder.isPresent()) {
                    screenManager.showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, activityHolder.get(), arguments);
                } else {
                    screenManager.showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, arguments);
                }

            } else if (status == 1) {
                screenManager.showLongToast(strings.lookup("sso_integration_message_error"));
            }
        }

        @Override
        public void setIntValue(int value) {
            status = value;
        }

        @Override
        public void setLongValue(long value) {
            expirationTime = value;
        }
    }

    /**
     * HttpUrl.parse returns null for a URL it cannot parse, which makes appendParams throw. Any
     * such failure is logged and rethrown as IllegalArgumentException, which propagates out of
     * setStringValue.
     */
    protected String buildUpgradeUrl(String ssoid, long expirationTime) {
        String ssoParamName = customization.getSsoParamName();
        String upgradeUrl = customization.getExternalUpgradeUrl();
        try {
            HttpUrl base = HttpUrl.parse(upgradeUrl);
            return appendParams(base, ssoid, expirationTime, ssoParamName).uri().toString();
        } catch (Exception e) {
            AppLogger.error("AccountSettingsStorageController", "External Upgrade Url is malformed " + upgradeUrl, e);
            throw new IllegalArgumentException("External Upgrade Url is malformed " + upgradeUrl, e);
        }
    }

    /**
     * Adds the SSO ID under the customized parameter name, then expirationtime as a decimal
     * string; HttpUrl.Builder percent-encodes both values. Example: an expiration of 1700 adds
     * expirationtime=1700 after the SSO parameter.
     */
    private HttpUrl appendParams(HttpUrl base, String ssoid, long expirationTime, String ssoParamName) {
        HttpUrl.Builder builder = base.newBuilder();
        builder.addQueryParameter(ssoParamName, ssoid);
        builder.addQueryParameter("expirationtime", String.valueOf(expirationTime));
        return builder.build();
    }
}
