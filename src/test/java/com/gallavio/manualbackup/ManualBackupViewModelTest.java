/*
 * Drives ManualBackupViewModel through a PublishSubject of intents, with a hand-built
 * MediaStoreSource (two buckets, three items in the camera bucket), an uploader that records each
 * list handed to it and a Monitor proxy that records logged events. Each test subscribes a
 * TestObserver to the view model's effects before binding the intents, so no effect is missed. It
 * then sends intents one at a time and polls until the state equals an expected ViewState, so the
 * checks depend on value equality of the states. The recording fields belong to the test instance,
 * and JUnit creates a new instance for each test.
 */
package com.gallavio.manualbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.monitor.Monitor;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The manual backup screen: buckets, then a bucket's items to pick; back clears the pick, upload hands the pick over and exits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManualBackupViewModelTest {

    /**
     * Content URI passed to every item built by the helper below.
     */
    private static final Uri BASE = Uri.parse("content://media/external/images/media");
    /**
     * Only this bucket returns items from the source; any other bucket gets an empty list.
     */
    private final MediaStoreBucket camera = new MediaStoreBucket(1, "Camera", 3, null);
    private final MediaStoreBucket downloads = new MediaStoreBucket(2, "Download", 0, null);
    /**
     * Each item gets 1000 + id as its third argument and in its hash, e.g. 1011 for a, so the
     * three items differ in every field.
     */
    private final MediaStoreItem a = item(11, "IMG_1.jpg");
    private final MediaStoreItem b = item(12, "IMG_2.jpg");
    private final MediaStoreItem c = item(13, "IMG_3.jpg");

    /**
     * Copy-on-write lists let the test thread read these while the view model's callbacks add to
     * them from whichever thread they run on.
     */
    private final List<Event> logged = new CopyOnWriteArrayList<>();
    private final List<List<MediaStoreItem>> uploaded = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the flag is flipped on the test thread between intents and read inside
     * getBuckets, which may run on another thread.
     */
    private volatile boolean mediaStoreBroken;

    private static MediaStoreItem item(long id, String name) {
        return new MediaStoreItem(BASE, id, 1000 + id, null, 1, "Camera", "/DCIM/" + name, ItemHash.Factory.create(name, 1000 + id));
    }

    private ManualBackupViewModel viewModel() {
        MediaStoreSource source = new MediaStoreSource() {
            @Override
            public List<MediaStoreBucket> getBuckets() {
                // The IOException is wrapped so the error test can check that the effect's
                // throwable carries it as its cause.
                if (mediaStoreBroken) {
                    throw new IllegalStateException(new IOException("media store gone"));
                }
                return Arrays.asList(camera, downloads);
            }

            @Override
            public List<MediaStoreItem> listItems(MediaStoreBucket bucket) {
                // Matches by equals, so only the camera bucket yields a, b, c in that order.
                return bucket.equals(camera) ? Arrays.asList(a, b, c) : Collections.emptyList();
            }
        };
        // A dynamic proxy implements Monitor without a real analytics backend: only logEvent
        // records its first argument, and every other method does nothing and returns null.
        Monitor monitor = (Monitor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Monitor.class},
                (p, m, args) -> {
                    if (m.getName().equals("logEvent")) {
                        logged.add((Event) args[0]);
                    }
                    return null;
                });
        // Passing uploaded::add as the uploader means each upload appends exactly one list, so the
        // tests can count uploads and compare their contents.
        return new ManualBackupViewModel(source, uploaded::add, monitor);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, and returns as soon as the state equals
     * the expected one; fail throws, so the trailing return is never reached.
     */
    private static ManualBackupViewModel.ViewState await(ManualBackupViewModel vm, Object expected) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (expected.equals(vm.getState())) {
                return vm.getState();
            }
            Thread.sleep(10);
        }
        fail("expected " + expected + " but was " + vm.getState());
        return null;
    }

    /**
     * Selected items keep the order they are given, e.g. items(all, b) is the state left after
     * clicking a, b, a.
     */
    private static ManualBackupViewModel.ViewState.ShowItems items(List<MediaStoreItem> all, MediaStoreItem... selected) {
        return new ManualBackupViewModel.ViewState.ShowItems(all, Arrays.asList(selected));
    }

    @Test
    public void pickedItemsAreUploadedOnExit() throws Exception {
        ManualBackupViewModel vm = viewModel();
        // Subscribing before bindIntents ensures that effects emitted during the first intents are
        // captured.
        TestObserver<ManualBackupViewModel.Effect> effects = vm.getEvents().test();
        PublishSubject<ManualBackupViewModel.Intent> intents = PublishSubject.create();
        vm.bindIntents(intents, null);
        List<MediaStoreItem> all = Arrays.asList(a, b, c);

        // Opening the screen loads the buckets and logs the screen event exactly once.
        intents.onNext(ManualBackupViewModel.Intent.ScreenOpened.INSTANCE);
        await(vm, new ManualBackupViewModel.ViewState.ShowBuckets(Arrays.asList(camera, downloads)));
        assertEquals(Collections.singletonList(Event.MANUAL_BACKUP_SCREEN), logged);

        intents.onNext(new ManualBackupViewModel.Intent.BucketClicked(camera));
        await(vm, items(all));
        intents.onNext(new ManualBackupViewModel.Intent.ItemClicked(a));
        intents.onNext(new ManualBackupViewModel.Intent.ItemClicked(b));
        intents.onNext(new ManualBackupViewModel.Intent.ItemClicked(a));   // a second click unpicks
        await(vm, items(all, b));

        // back first clears the pick, and only then goes back to the buckets
        intents.onNext(ManualBackupViewModel.Intent.BackClicked.INSTANCE);
        await(vm, items(all));
        intents.onNext(ManualBackupViewModel.Intent.BackClicked.INSTANCE);
        await(vm, new ManualBackupViewModel.ViewState.ShowBuckets(Arrays.asList(camera, downloads)));
        // Back navigation inside the screen emits no effect; only leaving it does.
        effects.assertNoValues();

        intents.onNext(new ManualBackupViewModel.Intent.BucketClicked(camera));
        await(vm, items(all));
        intents.onNext(ManualBackupViewModel.Intent.SelectAllClicked.INSTANCE);
        // Select all picks every item of the bucket in list order, so the selection equals the
        // whole list.
        await(vm, items(all, a, b, c));
        intents.onNext(ManualBackupViewModel.Intent.UploadClicked.INSTANCE);
        // Upload emits Exit with the picked count, 3 here, and hands the list to the uploader
        // once.
        effects.awaitCount(1);
        assertEquals(new ManualBackupViewModel.Effect.Exit(3), effects.values().get(0));
        assertEquals(Collections.singletonList(all), uploaded);
    }

    @Test
    public void uploadOutsideAnItemListDoesNothingAndBackExitsWithNone() throws Exception {
        ManualBackupViewModel vm = viewModel();
        TestObserver<ManualBackupViewModel.Effect> effects = vm.getEvents().test();
        PublishSubject<ManualBackupViewModel.Intent> intents = PublishSubject.create();
        vm.bindIntents(intents, null);

        intents.onNext(ManualBackupViewModel.Intent.ScreenOpened.INSTANCE);
        await(vm, new ManualBackupViewModel.ViewState.ShowBuckets(Arrays.asList(camera, downloads)));
        // Upload while the buckets are shown has no pick to hand over and emits nothing.
        intents.onNext(ManualBackupViewModel.Intent.UploadClicked.INSTANCE);
        intents.onNext(ManualBackupViewModel.Intent.BackClicked.INSTANCE);
        // Once one effect arrives, the assertion that it is the only one proves that the upload
        // produced none; Exit(0) comes from back on the buckets screen.
        effects.awaitCount(1);
        assertEquals(Collections.singletonList(new ManualBackupViewModel.Effect.Exit(0)), effects.values());
        assertTrue(uploaded.isEmpty());
    }

    @Test
    public void unreadableMediaStoreBecomesAnErrorEffectAndTheScreenKeepsWorking() throws Exception {
        ManualBackupViewModel vm = viewModel();
        TestObserver<ManualBackupViewModel.Effect> effects = vm.getEvents().test();
        PublishSubject<ManualBackupViewModel.Intent> intents = PublishSubject.create();
        vm.bindIntents(intents, null);

        // The source fails only while this flag is set.
        mediaStoreBroken = true;
        intents.onNext(ManualBackupViewModel.Intent.ScreenOpened.INSTANCE);
        effects.awaitCount(1);
        ManualBackupViewModel.Effect.GenericError error = (ManualBackupViewModel.Effect.GenericError) effects.values().get(0);
        assertTrue(error.getThrowable().getCause() instanceof IOException);
        // The failed load leaves the state at Initial, with only the GenericError effect.
        assertEquals(ManualBackupViewModel.ViewState.Initial.INSTANCE, vm.getState());

        mediaStoreBroken = false;
        // A second ScreenOpened still loads the buckets, so the intent stream survived the error.
        intents.onNext(ManualBackupViewModel.Intent.ScreenOpened.INSTANCE);
        await(vm, new ManualBackupViewModel.ViewState.ShowBuckets(Arrays.asList(camera, downloads)));
    }
}
