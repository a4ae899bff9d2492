/*
 * Startup step that asks for an e-mail address. The address is checked locally first; only a valid
 * one is sent through the e-mail service, on an io thread, with the answer handled on the main
 * thread. On success the pending flag in the configuration is cleared, a save is scheduled and the
 * next startup screen opens; on failure the error is logged, a toast is shown and the button works
 * again. Analytics events mark the start, an invalid address, a server error and success.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import app.di.ServiceFactory;
import app.messages.MessageResolver;

import com.gallavio.analytics.AnalyticsTracker;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Part of the startup flow: asks the user for an e-mail address for the account. Once the server
 * has stored it, the flow goes on.
 */
public class AndroidEmailRequestScreen extends ScreenBasicFragmentActivity {

    private static final String TAG = "AndroidEmailRequestScreen";

    private EditText emailField;
    private Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actemailrequestscreen);

        MessageResolver strings = Controller.getInstance().getCoreServices();
        setTitle(strings.lookup("email_request_title"));
        ((TextView) findViewById(R.id.email_request_title)).setText(strings.lookup("email_request_title"));
        ((TextView) findViewById(R.id.email_request_txt)).setText(
                StringUtils.replaceAllOccurrences(strings.lookup("email_request_text"), "${APP_NAME}", strings.lookup("app_name")));

        emailField = findViewById(R.id.emailrequestscreen_lblemail);
        continueButton = findViewById(R.id.emailrequestscreen_btncontinue);
        continueButton.setOnClickListener(v -> saveEmail());

        // The start event is tracked only on the first creation, so a rotation does not count a
        // second start.
        if (savedInstanceState == null) {
            AnalyticsTracker.track(Event.EMAIL_REQUEST_START);
        }
    }

    private void saveEmail() {
        String address = emailField.getText().toString().trim();
        // An invalid address only sets an error on the field; nothing is sent and the button stays
        // enabled.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            AnalyticsTracker.track(Event.EMAIL_REQUEST_FAILED_INVALID_EMAIL);
            emailField.setError(Controller.getInstance().getCoreServices().lookup("email_request_invalid_email"));
            return;
        }

        // The button stays disabled while the request runs, so repeated taps cannot send the
        // address twice; onSaveFailed turns it back on.
        continueButton.setEnabled(false);
        getLifecycleSubscriptions().add(ServiceFactory.createEmailService(getApplicationContext())
                .saveEmail(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(email -> onEmailSaved(), this::onSaveFailed));
    }

    private void onEmailSaved() {
        AnalyticsTracker.track(Event.EMAIL_REQUEST_CONTINUE);
        Configuration configuration = Controller.getInstance().getConfiguration();
        // The pending flag is cleared and its save scheduled before the next startup screen is
        // opened.
        configuration.setEmailRequestPending(false);
        configuration.scheduleSave();

        openNextStartupScreen(TAG, "Cannot open the screen after the e-mail request");
    }

    private void onSaveFailed(Throwable error) {
        AppLogger.error(TAG, () -> "Cannot save the e-mail address", error);
        AnalyticsTracker.track(Event.EMAIL_REQUEST_FAILED_SERVER_ERROR);
        // Re-enabled so the user can correct the address or try again.
        continueButton.setEnabled(true);
        Toast.makeText(this, Controller.getInstance().getCoreServices().lookup("email_request_server_error"),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID;
    }
}
