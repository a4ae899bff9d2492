package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import bd.com.robi.mydrive.R;

import app.core.services.AppServices;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.client.controller.Controller;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

/** The contacts screen: it counts the contacts of the app's account on the device, turning the backup on stores the choice and schedules the contacts sync, and the import button copies the device-only contacts into the app's account. */
@RunWith(RobolectricTestRunner.class)
public class AndroidContactsScreenTest {

    /**
     * Clears the WorkManager that the first test initialized, so a later initialize does not meet
     * an existing instance.
     */
    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void showsTheContactsAndTheSwitchTurnsTheSyncOnAndOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a device the manifest's startup provider sets WorkManager up before the app starts.
        WorkManagerImpl.setDelegate(null);
        // The executor drops every task, so scheduled work stays enqueued and can be counted, but
        // never runs.
        WorkManager.initialize(app, new androidx.work.Configuration.Builder().setExecutor(r -> { }).build());
        SignedInUser.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The account type comes from the app's own resources, so this account is the app's
        // account.
        Account account = new Account("user@example.com", app.getString(R.string.account_type));
        shadowOf(AccountManager.get(app)).addAccount(account);
        TableProvider.register(ContactsContract.AUTHORITY, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE,
                RawContacts.DELETED, ContactsContract.Settings.UNGROUPED_VISIBLE);
        // Each row holds an account name and a deleted flag. Three rows are the user's, and one of
        // those is deleted; the fourth is another account's. That leaves 2 live contacts of the
        // app's account.
        Object[][] rows = {{account.name, 0}, {account.name, 0}, {account.name, 1}, {"other@example.com", 0}};
        for (Object[] row : rows) {
            ContentValues v = new ContentValues();
            v.put(RawContacts.ACCOUNT_NAME, (String) row[0]);
            v.put(RawContacts.ACCOUNT_TYPE, account.type);
            v.put(RawContacts.DELETED, (Integer) row[1]);
            app.getContentResolver().insert(RawContacts.CONTENT_URI, v);
        }

        AndroidContactsScreen screen = Robolectric.buildActivity(AndroidContactsScreen.class,
                new Intent(app, AndroidContactsScreen.class)).setup().get();
        ShadowLooper.idleMainLooper();
        AndroidLocalization localization = (AndroidLocalization) Controller.getInstance().getCoreServices();
        // The description must read as the "source_is_in_sync" message for 2 contacts, the count
        // worked out from the rows above.
        assertEquals(localization.getMessageForCount("source_is_in_sync", "contacts", 2),
                ((TextView) screen.findViewById(R.id.sourcebasicsettings_lblDescExtended)).getText().toString());

        CompoundButton onOff = screen.findViewById(R.id.sourcebasicsettings_btnOnOff);
        // The contacts sync is on by default for a new user, and the switch shows the sync's own flag.
        assertTrue(onOff.isChecked());
        // Changing the switch runs its listener, and idling the looper lets the change reach the
        // sync's enabled flag.
        onOff.setChecked(false);
        ShadowLooper.idleMainLooper();
        assertFalse(AppServices.getInstance().getSyncSourceContext().isEnabled());

        onOff.setChecked(true);
        ShadowLooper.idleMainLooper();
        assertTrue(AppServices.getInstance().getSyncSourceContext().isEnabled());
        // Turning the sync on must leave exactly one unique periodic-style work and at least one
        // one-off work tagged "SingleContactsSyncWork".
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ContactsSyncUniqueWorkName").get().size());
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag("SingleContactsSyncWork").get().isEmpty());
    }

    @Test
    public void importCopiesTheDeviceOnlyContactsIntoTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedInUser.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Account account = new Account("user@example.com", app.getString(R.string.account_type));
        shadowOf(AccountManager.get(app)).addAccount(account);
        TableProvider contacts = TableProvider.register(ContactsContract.AUTHORITY, RawContacts.ACCOUNT_NAME,
                RawContacts.ACCOUNT_TYPE, RawContacts.DELETED, ContactsContract.Settings.UNGROUPED_VISIBLE,
                ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1);
        // No account name or type is set on this raw contact, which makes it device-only and the
        // one the import must copy.
        ContentValues deviceOnly = new ContentValues();
        deviceOnly.put(RawContacts.DELETED, 0);
        // The inserted URI ends in the new row's id, which the name row below points to.
        long id = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, deviceOnly));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        // A structured-name data row with the name in DATA1, which is the value the import copies.
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.Data.DATA1, "Rahim Uddin");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);

        AndroidContactsScreen screen = Robolectric.buildActivity(AndroidContactsScreen.class,
                new Intent(app, AndroidContactsScreen.class)).setup().get();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.sourcebasicsettings_importbtn).performClick();
        // The import runs in the background. The test polls up to 100 times, 50 ms apart, until a
        // second data row exists.
        for (int i = 0; i < 100 && contacts.column(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DATA1).size() < 2; i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();

        // The original raw contact keeps its null account, and a second raw contact is added under
        // the app's account.
        assertEquals(Arrays.asList(null, account.name), contacts.column(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME));
        assertEquals(Arrays.asList("Rahim Uddin", "Rahim Uddin"), contacts.column(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DATA1));
        // The copied name row must point to raw contact "2", the second raw contact row, while the
        // first row still points to the original id.
        assertEquals(Arrays.asList(String.valueOf(id), "2"), contacts.column(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID));
        // The completion message is the "contacts_import_completed" text with ${N} set to 1,
        // because one contact was imported.
        String message = Controller.getInstance().getCoreServices().lookup("contacts_import_completed").replace("${N}", "1");
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
