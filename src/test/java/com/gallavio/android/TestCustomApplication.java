package com.gallavio.android;

import android.content.Context;

import com.gallavio.android.activities.FreshApp;

/**
 * The app as each test starts it: CustomApplication, after the singletons that an earlier test
 * of the same run left behind are dropped (see FreshApp), as a new process would start.
 */
public class TestCustomApplication extends CustomApplication {

    @Override
    public void onCreate() {
        FreshApp.reset();
        // Robolectric empties the platform media router's shared state after each test; a screen
        // of an earlier test that still draws its cast button would read it.
        getSystemService(Context.MEDIA_ROUTER_SERVICE);
        super.onCreate();
    }
}
