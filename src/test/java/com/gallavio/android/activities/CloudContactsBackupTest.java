package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import bd.com.robi.mydrive.R;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.contacts.sync.ContactSourcePlugin;
import com.gallavio.contacts.work.ContactsSyncService;
import com.gallavio.contacts.work.ContactsSyncWorker;
import com.gallavio.sapi.auth.UserCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Store;

/**
 * Against the cloud server's stand-in: the contacts backup of the contacts screen sends the two
 * contacts of the device's address book; after the app's data is reset (the reset screen) they are
 * gone from the device, and the user, signed in again to the same account, gets both back with
 * their names and numbers from the next contacts sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudContactsBackupTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    /** The contacts source is kept across tests; without the permission it is dropped again. */
    @After
    public void dropTheContactsSource() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(null);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactSourcePlugin.getInstance().initialize(app);
    }

    @Test
    public void backedUpContactsComeBackAfterTheAppsDataIsReset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a device the manifest's startup provider sets WorkManager up; its work is run below
        // as WorkManager runs it.
        WorkManager.initialize(app, new androidx.work.Configuration.Builder().setExecutor(r -> { }).build());
        String server = Controller.getInstance().getConfiguration().getBrowserUrl();
        signIn(server);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Account account = new Account(Store.USER, app.getString(R.string.account_type));
        shadowOf(AccountManager.get(app)).addAccount(account);
        TableProvider.register(ContactsContract.AUTHORITY, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE,
                RawContacts.DELETED, RawContacts.VERSION, RawContacts.DIRTY, RawContacts.SOURCE_ID,
                ContactsContract.Settings.UNGROUPED_VISIBLE, Data.RAW_CONTACT_ID, Data.MIMETYPE,
                Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6);
        addContact(app, account, "Rahim", "Uddin", "+8801711000001");
        addContact(app, account, "Karima", "Begum", "+8801711000002");
        List<String> both = Arrays.asList("Karima Begum +8801711000002", "Rahim Uddin +8801711000001");

        // The user backs the contacts up from the contacts screen (its button that backs them up again).
        AndroidContactsScreen screen = Robolectric.buildActivity(AndroidContactsScreen.class,
                new Intent(app, AndroidContactsScreen.class)).setup().get();
        screen.findViewById(R.id.sourcebasicsettings_resetbtn).performClick();
        runContactsSync(app);

        // The app's data is reset: the synced contacts leave the device.
        Robolectric.buildActivity(ResetActivity.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.RESET_SCREEN_ID)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NextScreen.named(AndroidSplashScreen.class);
        assertEquals(Collections.emptyList(), deviceContacts(app, account));

        // Signed in again, the app's first contacts sync is a slow one: the stand-in sends both.
        signIn(server);
        screen = Robolectric.buildActivity(AndroidContactsScreen.class, new Intent(app, AndroidContactsScreen.class)).setup().get();
        screen.findViewById(R.id.sourcebasicsettings_resetbtn).performClick();
        runContactsSync(app);
        assertEquals(both, deviceContacts(app, account));
    }

    /** Leaves the app signed in to the stand-in's account, as its login screen does. */
    private static void signIn(String server) {
        Configuration configuration = SignedInUser.signIn(server);
        configuration.createCredentialsProvider().setCredentials(new UserCredentials(Store.USER, Store.PASSWORD, null));
        configuration.save();
    }

    private static void addContact(Application app, Account account, String given, String family, String number) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, account.name);
        raw.put(RawContacts.ACCOUNT_TYPE, account.type);
        raw.put(RawContacts.DELETED, 0);
        long id = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        app.getContentResolver().insert(Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, id);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Data.CONTENT_URI, phone);
    }

    /** The contacts of the account on the device, as "given family number", sorted. */
    private static List<String> deviceContacts(Application app, Account account) {
        List<String> contacts = new ArrayList<>();
        try (Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.ACCOUNT_NAME + "=?", new String[] {account.name}, null)) {
            while (raw.moveToNext()) {
                String name = "";
                String number = "";
                try (Cursor data = app.getContentResolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                        new String[] {raw.getString(0)}, null)) {
                    while (data.moveToNext()) {
                        String type = data.getString(data.getColumnIndex(Data.MIMETYPE));
                        if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                            name = data.getString(data.getColumnIndex(StructuredName.GIVEN_NAME)) + " "
                                    + data.getString(data.getColumnIndex(StructuredName.FAMILY_NAME));
                        } else if (Phone.CONTENT_ITEM_TYPE.equals(type)) {
                            number = data.getString(data.getColumnIndex(Phone.NUMBER));
                        }
                    }
                }
                contacts.add(name + " " + number);
            }
        }
        Collections.sort(contacts);
        return contacts;
    }

    /**
     * Runs the single contacts sync that the screen asked WorkManager for, as WorkManager runs it,
     * and the sync service that it starts, until the service stops.
     */
    private static void runContactsSync(Application app) throws Exception {
        WorkInfo work = null;
        for (int i = 0; i < 100 && work == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("SingleContactsSyncWork").get()) {
                if (info.getState() == WorkInfo.State.ENQUEUED) work = info;
            }
        }
        UUID id = work.getId();
        Future<?> done = Executors.newSingleThreadExecutor().submit(() -> {
            WorkerParameters parameters = new WorkerParameters(id,
                    WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(id.toString()).input,
                    Collections.singletonList("SingleContactsSyncWork"), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                    null, WorkerFactory.getDefaultWorkerFactory(), null, null);
            return ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app,
                    ContactsSyncWorker.class.getName(), parameters)).doWork();
        });
        assertTrue(ScreenTestSupport.waitFor(done::isDone));
        done.get();
        ContactsSyncService service = Robolectric.buildService(ContactsSyncService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertTrue("the contacts sync ended", ScreenTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf()));
    }
}
