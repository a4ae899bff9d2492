package com.gallavio.contacts.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import app.core.services.AppServices;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.SignedInUser;
import com.gallavio.contacts.sync.ContactSourcePlugin;
import com.gallavio.functional.OptionalValue;
import com.gallavio.sync.SyncException;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The contacts sync worker: for a signed-in user with the contacts backup on and permitted it starts the contacts sync service, and without the permission it starts nothing and tells the user; the sync it runs fails when the server cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncWorkerTest {

    private static ListenableWorker.Result runWorker(Application app) {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return ((ContactsSyncWorker) WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, ContactsSyncWorker.class.getName(), params)).doWork();
    }

    /** The contacts source is kept across tests; without the permission it is dropped again. */
    @After
    public void dropTheContactsSource() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactSourcePlugin.getInstance().initialize(app);
    }

    @Test
    public void startsTheSyncServiceOnlyWhenTheBackupIsOnAndPermitted() {
        Application app = RuntimeEnvironment.getApplication();
        SignedInUser.signIn();
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice", app.getString(R.string.account_type)));
        AppServices.getInstance().getSyncSourceContext().setEnabled(true);

        // Without the contacts permission nothing is synced, and the user is told why.
        assertEquals(ListenableWorker.Result.success(), runWorker(app));
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        assertEquals(ListenableWorker.Result.success(), runWorker(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ContactsSyncService.class.getName(), started.getComponent().getClassName());
    }

    /** A sync that cannot reach the server ends with the failure, for the service to report. */
    @Test
    public void aSyncThatCannotReachTheServerFails() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing listens on port 1 of the loopback interface.
        SignedInUser.signIn("http://localhost:1");
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice", app.getString(R.string.account_type)));
        AppServices.getInstance().getSyncSourceContext().setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        try {
            new ContactsSyncEngine(app).runSync(OptionalValue.empty());
            fail("the sync reported no failure");
        } catch (SyncException e) {
            assertEquals(406, e.getCode());
        }
    }
}
