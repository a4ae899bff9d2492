package com.gallavio.android.activities;

import android.content.Intent;

/**
 * The launcher entry of the app: the splash screen of {@link AndroidHomeScreen}. Tapping the
 * launcher icon while the app is open brings its task to the front; the launcher then starts
 * this screen on top of it, and it only closes.
 */
public class AndroidSplashScreen extends AndroidHomeScreen {

    @Override
    protected boolean isRedundantLaunch() {
        Intent intent = getIntent();
        return !isTaskRoot()
                && intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }
}
