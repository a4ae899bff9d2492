package com.gallavio.contacts.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import app.core.services.AppServices;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.SignedInUser;
import com.gallavio.contacts.sync.ContactSourcePlugin;
import com.gallavio.functional.OptionalValue;
import com.gallavio.sync.SyncException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contacts sync session, as the contacts sync service runs it through the sync engine. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest {

    /** The contacts source is kept across tests; without the permission it is dropped again. */
    @After
    public void dropTheContactsSource() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactSourcePlugin.getInstance().initialize(app);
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
