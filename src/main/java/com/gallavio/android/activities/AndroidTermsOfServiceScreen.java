package com.gallavio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.di.ServiceFactory;
import app.messages.MessageResolver;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TermsController;
import com.gallavio.client.ui.FinishableScreen;
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * Asks the user to accept the terms and conditions. The full terms open from the "show more"
 * link. Once they are accepted the startup flow goes on, or the signup opens when the welcome
 * screen asked for it (signup_on_accept). Leaving without accepting closes the app.
 */
public class AndroidTermsOfServiceScreen extends ScreenBasicFragmentActivity implements FinishableScreen {

    private static final String TAG = "AndroidTermsOfServiceScreen";

    private TermsController termsController;
    private TermsAndConditionsRepository termsRepository;
    private CheckBox acceptCheckbox;
    private Button continueButton;
    private boolean signupOnAccept;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acttermsofservicescreen);

        Controller controller = Controller.getInstance();
        MessageResolver strings = controller.getCoreServices();
        signupOnAccept = getIntent().getBooleanExtra("signup_on_accept", false);

        termsRepository = ServiceFactory.createTermsAndConditionsRepository(getApplicationContext());
        termsController = new TermsController(controller, termsRepository);
        termsController.attachScreen(this, TAG);

        TextView introText = findViewById(R.id.terms_and_conditions_intro_text);
        introText.setText(StringUtils.replaceAllOccurrences(strings.lookup("terms_and_conditions_intro_text"),
                "${APP_NAME}", strings.lookup("app_name")));

        TextView showMore = findViewById(R.id.terms_and_conditions_show_more);
        showMore.setOnClickListener(v -> showTerms(controller.getCustomization().getTermsAndConditionsUrl()));

        continueButton = findViewById(R.id.terms_and_conditions_intro_continue);
        acceptCheckbox = findViewById(R.id.terms_and_conditions_intro_checkbox);
        acceptCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> continueButton.setEnabled(isChecked));
        continueButton.setEnabled(acceptCheckbox.isChecked());
        continueButton.setOnClickListener(v -> accept());
    }

    private void showTerms(String url) {
        if (StringUtils.isNotBlank(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * The acceptance is stored, then the controller checks it and lets the screen go on. A new
     * user who only came to sign up has no account to store it on yet: the signup follows.
     */
    private void accept() {
        if (signupOnAccept) {
            termsController.onTermsResult(true);
            return;
        }
        continueButton.setEnabled(false);
        getLifecycleSubscriptions().add(termsRepository.acceptTermsAndConditions()
                .andThen(Completable.fromAction(termsController::onAcceptClicked))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> AppLogger.info(TAG, "Terms and conditions accepted"),
                        error -> {
                            AppLogger.error(TAG, () -> "Cannot accept the terms and conditions", error);
                            runOnUiThread(() -> continueButton.setEnabled(true));
                        }));
    }

    /**
     * Called by the controller once the terms are accepted.
     */
    @Override
    public void onClose() {
        runOnUiThread(() -> {
            if (signupOnAccept) {
                termsController.onTermsResult(true);
            } else {
                openNextStartupScreen(TAG, "Cannot open the screen after the terms");
            }
        });
    }

    /**
     * Called by the controller when the terms are to be shown again.
     */
    @Override
    public void onOpen() {
        runOnUiThread(() -> {
            acceptCheckbox.setChecked(false);
            continueButton.setEnabled(false);
        });
    }

    @Override
    public void onBackPressed() {
        // The app cannot be used without accepting, unless the user only came to sign up.
        if (signupOnAccept) {
            super.onBackPressed();
        } else {
            termsController.exitApplication();
            finish();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID;
    }
}
