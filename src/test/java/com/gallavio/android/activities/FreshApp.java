package com.gallavio.android.activities;

import androidx.mediarouter.media.MediaRouter;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.android.castdialog.CastProvider;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.bus.EventBus;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric gives each test a new application, but the singletons of an earlier test would
 * still hold that test's application: the AppInitializer with its controller and navigator, the
 * server client with its credentials, the transfer queues, the media router and the cast controller, the subscribers
 * of the message bus. Dropping them lets the app build its parts again for the new application,
 * as it does when a process starts. TestCustomApplication calls it as each test's app starts.
 */
public final class FreshApp {

    private FreshApp() {
    }

    public static void reset() {
        closeLogWatcher();
        clear(AppInitializer.class, "instance");
        clear(SapiClientFactory.class, "sapiClient");
        clear(MediaRouter.class, "sGlobal");
        clear(CastProvider.class, "instance");
        clear(ChromecastController.class, "instance");
        // The family and label-member singletons hold the controller of an earlier test.
        clear(FamilyHelper.class, "instance");
        clear(LabelUsersRepository.class, "instance");
        // The transfer queues hold the entries and the database of an earlier test.
        clear(PendingUploadRepository.class, "instance");
        clear(PendingDownloadRepository.class, "instance");
        // The screens of an earlier test would still get the messages of the bus.
        try {
            Field subscribers = EventBus.class.getDeclaredField("subscribers");
            subscribers.setAccessible(true);
            ((Map<?, ?>) subscribers.get(EventBus.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The log watcher of an earlier test's app holds an inotify instance of the machine (the file
     * observer's watch service) until it is closed; the machine's limit is shared by every run.
     */
    private static void closeLogWatcher() {
        try {
            Field instance = AppInitializer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Object app = instance.get(null);
            if (app == null) {
                return;
            }
            Field watcher = AppInitializer.class.getDeclaredField("logWatcher");
            watcher.setAccessible(true);
            Object logWatcher = watcher.get(app);
            if (logWatcher != null) {
                ((android.os.FileObserver) logWatcher).stopWatching();
                Object shadow = org.robolectric.shadow.api.Shadow.extract(logWatcher);
                Field service = shadow.getClass().getDeclaredField("watchService");
                service.setAccessible(true);
                ((java.nio.file.WatchService) service.get(shadow)).close();
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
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
