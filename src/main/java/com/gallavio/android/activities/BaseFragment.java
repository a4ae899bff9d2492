package com.gallavio.android.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.monitor.Monitor;
import com.gallavio.client.ui.LifecycleScreen;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's fragments. A fragment is a LifecycleScreen whose payload is its hosting
 * activity. What is added to lifecycleDisposables, usually in onStart, is cleared in onStop.
 */
public abstract class BaseFragment extends Fragment implements LifecycleScreen {

    private final CompositeDisposable lifecycleDisposables = new CompositeDisposable();

    public BaseFragment() {
        super();
    }

    /**
     * A fragment whose view is inflated from the given layout.
     */
    public BaseFragment(int layoutResId) {
        super(layoutResId);
    }

    /**
     * Subscriptions that end when the fragment stops.
     */
    public CompositeDisposable getLifecycleDisposables() {
        return lifecycleDisposables;
    }

    /**
     * The hosting activity, or null while the fragment is not attached.
     */
    public AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) getActivity();
    }

    /**
     * The hosting activity, or null while the fragment is not attached.
     */
    public FragmentActivity getContainerActivity() {
        return getActivity();
    }

    /**
     * The context of the hosting activity, or null while the fragment is not attached.
     */
    public Context getContainerContext() {
        return getContext();
    }

    /**
     * The monitor that fragments report to.
     */
    public Monitor getAnalyticsMonitor() {
        return AnalyticsRegistry.monitor;
    }

    /**
     * The screen that hosts this fragment.
     */
    @Override
    public Object getPayload() {
        return getActivity();
    }

    /**
     * Called when the fragment's screen leaves the foreground.
     */
    @Override
    public void onStart2() {
    }

    /**
     * Called when the fragment's screen is shown again.
     */
    @Override
    public void onStop2() {
    }

    /**
     * Called when the fragment's screen is dropped for good.
     */
    @Override
    public void destroy() {
        lifecycleDisposables.clear();
    }

    @Override
    public void onStop() {
        lifecycleDisposables.clear();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        lifecycleDisposables.dispose();
        super.onDestroy();
    }
}
