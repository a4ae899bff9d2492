package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.monitor.Monitor;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.DisposableUtils;

import io.reactivex.disposables.CompositeDisposable;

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
