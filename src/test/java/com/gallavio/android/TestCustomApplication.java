package com.gallavio.android;

import android.content.Context;

import com.gallavio.android.activities.FreshApp;

import java.lang.reflect.Field;

/**
 * The app as each test starts it: CustomApplication, after the singletons that an earlier test
 * of the same run left behind are dropped (see FreshApp), as a new process would start.
 */
public class TestCustomApplication extends CustomApplication {

    @Override
    public void onCreate() {
        // An earlier test's background work may still ask for the app's parts: it waits until
        // they are built here, on the main thread, for this application.
        synchronized (instanceLock()) {
            FreshApp.reset();
            // Robolectric empties the platform media router's shared state after each test; a
            // screen of an earlier test that still draws its cast button would read it.
            getSystemService(Context.MEDIA_ROUTER_SERVICE);
            // A device runs the manifest's Firebase start (FirebaseInitProvider) before the
            // application's onCreate; Robolectric starts a provider only when it is first asked for.
            getContentResolver().acquireContentProviderClient(getPackageName() + ".firebaseinitprovider").close();
            super.onCreate();
            AppInitializer.getInstance();
        }
    }

    private static Object instanceLock() {
        try {
            Field lock = AppInitializer.class.getDeclaredField("instanceLock");
            lock.setAccessible(true);
            return lock.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
