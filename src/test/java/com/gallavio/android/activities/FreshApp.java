package com.gallavio.android.activities;

import androidx.mediarouter.media.MediaRouter;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.android.castdialog.CastProvider;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.util.bus.EventBus;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric gives each test a new application, but the singletons of an earlier test would
 * still hold that test's application: the AppInitializer with its controller and navigator, the
 * server client with its credentials, the media router and the cast controller, the subscribers
 * of the message bus. Dropping them lets the app build its parts again for the new application,
 * as it does when a process starts. Call it before and after each test that starts the app.
 */
public final class FreshApp {

    private FreshApp() {
    }

    public static void reset() {
        clear(AppInitializer.class, "instance");
        clear(SapiClientFactory.class, "sapiClient");
        clear(MediaRouter.class, "sGlobal");
        clear(CastProvider.class, "instance");
        clear(ChromecastController.class, "instance");
        // The screens of an earlier test would still get the messages of the bus.
        try {
            Field subscribers = EventBus.class.getDeclaredField("subscribers");
            subscribers.setAccessible(true);
            ((Map<?, ?>) subscribers.get(EventBus.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String field) {
        try {
            Field instance = owner.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
