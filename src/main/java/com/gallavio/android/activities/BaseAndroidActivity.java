package com.gallavio.android.activities;

import android.view.MenuItem;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the screens that subscribe while they are in the foreground: what is added to
 * disposables, usually in onResume, is cleared again in onPause. The Up button goes back like the
 * back key.
 */
public abstract class BaseAndroidActivity extends ScreenBaseActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Subscriptions that end when the screen leaves the foreground.
     */
    public CompositeDisposable getDisposables() {
        return disposables;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        disposables.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
