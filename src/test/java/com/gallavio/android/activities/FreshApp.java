package com.gallavio.android.activities;

import android.os.FileObserver;
import android.webkit.MimeTypeMap;

import androidx.mediarouter.media.MediaRouter;
import androidx.work.impl.WorkManagerImpl;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.android.castdialog.CastProvider;
import com.gallavio.android.widget.notification.TransferNotificationManager2;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.dal.email.UserEmailRepository;
import com.gallavio.domain.service.PicassoImageLoader;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.bus.EventBus;
import com.google.firebase.FirebaseApp;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.WatchService;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.shadows.ShadowMimeTypeMap;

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
        // Background work of an earlier test can wait for ever on that test's app (Robolectric drops
        // its main looper's messages and queued disk writes as the test ends), each holding one of
        // the few computation threads that later work is dealt to in turn: the schedulers start anew.
        Schedulers.shutdown();
        Schedulers.start();
        clear(AppInitializer.class, "instance");
        clear(SapiClientFactory.class, "sapiClient");
        clear(MediaRouter.class, "sGlobal");
        clear(CastProvider.class, "instance");
        clear(ChromecastController.class, "instance");
        // The family and label-member singletons hold the controller of an earlier test.
        clear(FamilyHelper.class, "instance");
        clear(LabelUsersRepository.class, "instance");
        // The transfer queues hold the entries and the database of an earlier test (where an upload service of that
        // test, still checking its last upload, would take up this test's uploads for its signed-out app).
        clear(PendingUploadRepository.class, "instance");
        clear(PendingDownloadRepository.class, "instance");
        clear(com.gallavio.room.AppDatabase.class, "instance");
        // The upload notification keeps the earlier test's app, settings and upload queue.
        clear(TransferNotificationManager2.class, "instance");
        // The music player service keeps its player (with the earlier test's app, track and state) for the process.
        clear(com.gallavio.android.services.BackgroundMusicPlayerService.class, "embeddedPlayer");
        // The e-mail repository keeps the earlier test's store and server client.
        clear(UserEmailRepository.class, "instance");
        // The image loader keeps the earlier test's app and server client.
        clear(PicassoImageLoader.class, "instance");
        // The action bar decorator shares one Picasso, built with the earlier test's app.
        clear(com.gallavio.android.controller.ActionBarBackgroundDecorator.class, "sharedPicasso");
        // WorkManager keeps an earlier test's instance (its app, database and work): WorkManager.initialize
        // would hand it back, with the work that test's app enqueued.
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        // Robolectric keeps one MimeTypeMap for the run, with the mappings an earlier test cleared.
        try {
            ShadowMimeTypeMap mimeTypes = Shadow.extract(MimeTypeMap.getSingleton());
            ((Map<?, ?>) field(ShadowMimeTypeMap.class, "extensionToMimeTypeMap").get(mimeTypes)).clear();
            ((Map<?, ?>) field(ShadowMimeTypeMap.class, "mimeTypeToExtensionMap").get(mimeTypes)).clear();
            field(ShadowMimeTypeMap.class, "hasClearedMappings").setBoolean(mimeTypes, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // FileProvider keeps each authority's folders, those of an earlier test's app.
        try {
            ((Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A reset of the user's data in an earlier test switched the process-wide notifications off.
        try {
            field(NotificationController.class, "notificationsEnabled").setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // FirebaseApp keeps the earlier test's application.
        FirebaseApp.clearInstancesForTest();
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
     * The log watcher of an earlier test's app holds one of the user's few inotify instances:
     * Robolectric watches with a WatchService that stopWatching leaves open, so it is closed here.
     */
    private static void closeLogWatcher() {
        try {
            Object app = field(AppInitializer.class, "instance").get(null);
            FileObserver watcher = app == null ? null : (FileObserver) field(AppInitializer.class, "logWatcher").get(app);
            if (watcher != null) {
                watcher.stopWatching();
                ((WatchService) field(ShadowFileObserver.class, "watchService").get(Shadow.extract(watcher))).close();
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> owner, String field) {
        try {
            field(owner, field).set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
