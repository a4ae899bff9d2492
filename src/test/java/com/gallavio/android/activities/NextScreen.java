package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Waits for the screen that an activity opens once its work off the main thread is done. */
public final class NextScreen {

    private NextScreen() {
    }

    public static Intent of(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        return next;
    }

    /** Waits for the given screen to be started, passing over the others that start meanwhile. */
    public static Intent named(Class<? extends Activity> screen) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
            if (next == null) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }
}
