package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.startupflow.StartupIntentFactory;
import com.gallavio.util.AppLogger;

import app.di.ServiceFactory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The splash screen. It asks the startup flow which screen comes first (login, welcome,
 * onboarding, terms, home ...) and opens it, handing on the extras and data it was started with,
 * for example those of a notification. The flow may wait for the terms and subscription checks,
 * so it is worked out off the main thread.
 */
public class AndroidHomeScreen extends ScreenBaseActivity {

    private static final String TAG = "AndroidHomeScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isRedundantLaunch()) {
            finish();
            return;
        }

        // The logo and a loading indicator stay on screen while the first screen is worked out.
        setContentView(R.layout.actsplashscreen);

        getLifecycleSubscriptions().add(
                Single.fromCallable(this::createNextScreenIntent)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::openNextScreen, this::onStartupFailed));
    }

    /**
     * True when there is nothing to open, because the app is already showing its screens.
     */
    protected boolean isRedundantLaunch() {
        return false;
    }

    private Intent createNextScreenIntent() {
        // The cached subscription answer is enough here; it is refreshed in the background.
        StartupIntentFactory startupIntentFactory =
                ServiceFactory.createStartupIntentFactory(true, getApplicationContext());
        return startupIntentFactory.createIntent(getScreenId(), getApplicationContext());
    }

    private void openNextScreen(Intent nextIntent) {
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            Bundle extras = launchIntent.getExtras();
            if (extras != null) {
                nextIntent.putExtras(extras);
            }
            if (launchIntent.getData() != null) {
                nextIntent.setData(launchIntent.getData());
            }
        }
        AppLogger.info(TAG, () -> "Opening the first screen: " + nextIntent.getComponent());
        startActivity(nextIntent);
        finish();
    }

    private void onStartupFailed(Throwable error) {
        AppLogger.error(TAG, () -> "Cannot work out the first screen", error);
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SPLASH_SCREEN_ID;
    }
}
