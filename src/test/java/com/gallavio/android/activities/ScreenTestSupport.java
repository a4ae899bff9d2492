package com.gallavio.android.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.MediaScannerOptions;

import java.util.function.BooleanSupplier;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.shadows.ShadowLooper;

/** What the screen tests of the gallery share: the signed-in state, device pictures, waiting and finding views. */
public final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /**
     * Starts a test on a new app: the items, documents (backup files), albums and family that the app's database
     * still holds from an earlier test are reset as a logout resets them.
     */
    public static void freshApp() {
        Controller controller = Controller.getInstance();
        for (int sourceId : new int[] {2048, 512, 256}) {
            ((com.gallavio.android.source.SQLSourcePlugin) controller.getContentStore().getSource(sourceId)).reset();
        }
        controller.getLabels().resetLabelTables();
        controller.getContentStore().getFamilyPlugin().reset();
        // The upload queue keeps the uploads of the items just dropped (a backup file's, say).
        controller.getUploadManager().clearAll();
    }

    /** For a test's @Rule: each test starts on a new app (freshApp) and leaves signed out (signOut). */
    public static TestRule freshAppAndSignOut() {
        return (test, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    freshApp();
                    test.evaluate();
                } finally {
                    signOut();
                }
            }
        };
    }

    /**
     * Leaves the signed-out state of a new user for the tests that follow; the thumbnail downloads
     * this test started are let finish on the computation threads first, so the next test does not
     * queue behind them.
     */
    public static void signOut() {
        int workers = Runtime.getRuntime().availableProcessors();
        java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(workers);
        for (int i = 0; i < workers; i++) {
            io.reactivex.schedulers.Schedulers.computation().scheduleDirect(idle::countDown);
        }
        // Their pictures come back through the main looper.
        try {
            for (int i = 0; i < 100 && !idle.await(100, java.util.concurrent.TimeUnit.MILLISECONDS); i++) {
                try {
                    ShadowLooper.idleMainLooper();
                } catch (RuntimeException finishedScreen) {
                    // A screen that the test has left may fail to redraw now; the test is over.
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setAccessToken(null);
        configuration.setOauth2AuthTokenUri(null);
        configuration.setCredentialsDirty(true);
        configuration.save();
    }

    /** Stores the signed-in state the way a finished OAuth2 login leaves it. */
    public static void signIn() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setAccessToken("token");
        configuration.setOauth2AuthTokenUri("refresh");
        configuration.setCredentialsDirty(false);
        configuration.save();
    }

    /** The intent that opens the screen of the given id, as the app's navigator opens it. */
    public static android.content.Intent screenIntent(Controller.ScreenID id) {
        AndroidDisplayManager navigator = (AndroidDisplayManager) AndroidDisplayManager.getDisplayManager(org.robolectric.RuntimeEnvironment.getApplication());
        return new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), navigator.getScreenClass(id));
    }

    /** Puts the given camera pictures into the device's MediaStore and runs the gallery's media scan. */
    public static void scanCameraPictures(Context context, String... names) throws Exception {
        DeviceMediaStore.install();
        long taken = 1_600_000_000_000L;
        for (String name : names) {
            DeviceMediaStore.insertCameraPicture(context, name, taken);
            taken += 100_000L;
        }
        MediaScannerOptions options = new MediaScannerOptions();
        options.isEnabled = true;
        Controller.getInstance().getContentStore().getSource(2048).getScanner().scan(options).blockingAwait();
    }

    /** Gives the gallery item of the given name the server id that its upload brings back. */
    public static void markUploaded(String name, String guid) throws Exception {
        com.gallavio.client.storage.Table table = Controller.getInstance().getContentStore().getSource(2048).getTable();
        table.open();
        com.gallavio.client.storage.RecordCursor items = table.query();
        try {
            while (items.hasMoreElements()) {
                com.gallavio.client.source.StorageRecord item = items.nextElement();
                if (name.equals(com.gallavio.client.source.media.MediaMetadataUtils.getName(item))) {
                    item.setField(item.getColumnIndex("guid"), guid);
                    table.updateRecord(item);
                    return;
                }
            }
        } finally {
            items.close();
        }
        throw new AssertionError("no gallery item " + name);
    }

    /** The device on Wi-Fi, and the test's server (SAPI 26.0.0) taking the upload of a picture, as item 77. */
    public static void uploadsOnWifi(com.gallavio.folders.TestSapiServer server) {
        com.gallavio.folders.TestSapiServer.loadSystemInformation("{\"sapiversion\":\"26.0.0\"}");
        server.answers.put("/sapi/upload/picture?save-metadata", "{\"success\":\"true\",\"id\":\"77\",\"status\":\"N\"}");
        server.answers.put("/sapi/upload/picture?save", "{\"status\":\"U\",\"etag\":\"e77\",\"lastupdate\":1600000000000}");
        android.net.ConnectivityManager connectivity = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        com.gallavio.network.NetworkStatusObserver.getInstance().refresh();
    }

    /** Stores an album with the given uploaded items, as the label sync stores one the server sent. */
    public static com.gallavio.client.source.Label storeAlbum(String labelId, String name, long... itemGuids) throws Exception {
        return storeLabel("omh", labelId, name, itemGuids);
    }

    /** Stores a label of the given origin ("omh" for an album, "face" for a person ...) as the label sync stores it. */
    public static com.gallavio.client.source.Label storeLabel(String origin, String labelId, String name, long... itemGuids) throws Exception {
        com.gallavio.org.json.me.JSONObject json = new com.gallavio.org.json.me.JSONObject();
        json.put("labelid", labelId);
        json.put("name", name);
        json.put("origin", origin);
        com.gallavio.org.json.me.JSONArray items = new com.gallavio.org.json.me.JSONArray();
        for (long guid : itemGuids) {
            items.append((Object) Long.valueOf(guid));
        }
        json.put("items", items);
        com.gallavio.org.json.me.JSONArray types = new com.gallavio.org.json.me.JSONArray();
        types.append((Object) "picture");
        json.put("types", types);
        return new com.gallavio.client.source.LabelsSyncManager().createLabel(json);
    }

    /** Runs the main looper until the condition holds, for at most five seconds of background work. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Runs the upload service as a phone does until done holds (for up to 30 s, as each upload waits for the
     * server's validation check before the next one): the upload queue's first start creates it, and each
     * later start (more to send) reaches the running service.
     */
    public static boolean uploadsRun(BooleanSupplier done) throws InterruptedException {
        org.robolectric.shadows.ShadowApplication application = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        java.util.concurrent.atomic.AtomicReference<org.robolectric.android.controller.ServiceController<?>> service = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.atomic.AtomicInteger startId = new java.util.concurrent.atomic.AtomicInteger();
        BooleanSupplier sent = () -> {
            for (android.content.Intent start; (start = application.getNextStartedService()) != null; ) {
                if (com.gallavio.android.work.media.transfer.upload.UploadService.class.getName().equals(start.getComponent().getClassName())) {
                    if (service.get() == null) {
                        service.set(org.robolectric.Robolectric.buildService(com.gallavio.android.work.media.transfer.upload.UploadService.class, start).create());
                    }
                    service.get().withIntent(start).startCommand(0, startId.incrementAndGet());
                }
            }
            return service.get() != null && done.getAsBoolean();
        };
        for (int i = 0; i < 6; i++) {
            if (waitFor(sent)) {
                return true;
            }
        }
        return false;
    }

    /** On the manual backup screen: the user opens the camera folder, picks its two pictures and uploads them; the screen ends. */
    public static void uploadBothCameraPictures(android.app.Activity backup) throws InterruptedException {
        androidx.recyclerview.widget.RecyclerView list = backup.findViewById(bd.com.robi.mydrive.R.id.fragment_manual_backup_recyclerview);
        org.junit.Assert.assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        org.junit.Assert.assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2));
        backup.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(bd.com.robi.mydrive.R.id.menu_manual_backup_select_all));
        backup.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(bd.com.robi.mydrive.R.id.menu_manual_backup_upload));
        org.junit.Assert.assertTrue(waitFor(backup::isFinishing));
    }

    /** Opens the main screen, waits for its gallery page to list the given number of items, and taps the first picture. */
    public static android.content.Intent tapFirstGalleryItem(Context context, int expectedItems) throws InterruptedException {
        AndroidMainScreen screen = org.robolectric.Robolectric.buildActivity(AndroidMainScreen.class,
                new android.content.Intent(context, AndroidMainScreen.class)).setup().get();
        com.gallavio.android.source.media.gallery.GalleryFragment gallery =
                findFragment(screen, com.gallavio.android.source.media.gallery.GalleryFragment.class);
        if (gallery == null) throw new AssertionError("no gallery page");
        androidx.recyclerview.widget.RecyclerView list = findView(gallery.getView(), androidx.recyclerview.widget.RecyclerView.class);
        if (!waitFor(() -> list.getAdapter().getItemCount() == expectedItems)) {
            throw new AssertionError("gallery lists " + list.getAdapter().getItemCount() + " items, not " + expectedItems);
        }
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The card of the picture of the day, above the pictures, is not one of them.
            View picture = findView(list.getChildAt(i), com.gallavio.android.media2.MediaBaseThumbnailView.class);
            if (picture != null && list.getChildAt(i).findViewById(bd.com.robi.mydrive.R.id.pic_of_the_day_cover) == null) {
                picture.performClick();
                break;
            }
        }
        waitFor(() -> org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
    }

    public static <T extends Fragment> T findFragment(FragmentActivity activity, Class<T> type) {
        return findFragment(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T findFragment(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            if (f.isAdded()) {
                T child = findFragment(f.getChildFragmentManager().getFragments(), type);
                if (child != null) return child;
            }
        }
        return null;
    }

    /** The text view showing the given text, or null. */
    public static android.widget.TextView findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) view).getText()))) {
            return (android.widget.TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Appends the text of each text view in the view, each followed by '|'. */
    public static void collectTexts(View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the view, or the nearest of its parents that takes taps. */
    public static void tap(View view) {
        View target = view;
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) throw new AssertionError("nothing takes a tap on " + view);
        target.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
