package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.di.ServiceFactory;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.monitor.Monitor;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the app's screens: an AppCompatActivity that is its own ScreenContext. It keeps the
 * subscriptions made during the screen's life, disposed when the screen is destroyed, and tells
 * the display manager while it is open and while it is in the foreground.
 */
public abstract class ScreenBaseActivity extends AppCompatActivity implements ScreenContext {

    private final CompositeDisposable lifecycleSubscriptions = new CompositeDisposable();

    /**
     * Subscriptions that end with the screen. Subclasses may also clear them earlier, for example
     * in onStop when they subscribe again in onStart.
     */
    public CompositeDisposable getLifecycleSubscriptions() {
        return lifecycleSubscriptions;
    }

    /**
     * The monitor that screens report to.
     */
    public Monitor getAnalyticsLogger() {
        return AnalyticsRegistry.monitor;
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    /**
     * The display manager of the running app, or null while the controller is not created yet.
     */
    protected AndroidDisplayManager getDisplayManager() {
        return AppInitializer.getInstanceForContext(this).getCurrentActivity();
    }

    /**
     * Opens the screen of the startup flow that follows this one and closes this one. If it cannot
     * be opened, failureMessage is logged under tag.
     */
    protected void openNextStartupScreen(String tag, String failureMessage) {
        getLifecycleSubscriptions().add(
                Single.fromCallable(() -> ServiceFactory
                        .createStartupIntentFactory(false, getApplicationContext())
                        .createIntent(getScreenId(), getApplicationContext()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(nextIntent -> {
                            startActivity(nextIntent);
                            finish();
                        }, error -> AppLogger.error(tag, () -> failureMessage, error)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidDisplayManager displayManager = getDisplayManager();
        if (displayManager != null) {
            displayManager.trackActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground: the display manager counts as paused when no
        // screen is registered.
        AndroidDisplayManager displayManager = getDisplayManager();
        if (displayManager != null) {
            displayManager.registerActivity(this);
        }
    }

    @Override
    protected void onPause() {
        AndroidDisplayManager displayManager = getDisplayManager();
        if (displayManager != null) {
            displayManager.unregisterActivity(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DisposableUtils.disposeQuietly(lifecycleSubscriptions);
        AndroidDisplayManager displayManager = getDisplayManager();
        if (displayManager != null) {
            displayManager.untrackActivity(this);
        }
        super.onDestroy();
    }
}
