/*
 * Opens the account settings on the storage tab against a signed-in test server. It then picks the
 * empty-trash menu item, confirms the dialog, and waits until the server has recorded the
 * empty-trash request. Each wait polls through TestSapiServer.waitFor.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import bd.com.robi.mydrive.R;

import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The trash: on the storage tab of the account settings, "empty trash", once confirmed, asks the server to empty it. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsEmptyTrashTest {

    /**
     * A rule that provides a signed-in account on a test server; its recorded requests are printed
     * if the final check fails.
     */
    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void confirmedEmptyTrashReachesTheServer() {
        // The storage tab, as the navigator opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidAccountSettingsScreen.class).putExtra("TABID", 1);
        AndroidAccountSettingsScreen screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class, intent).setup().get();
        // The condition never becomes true, so the call only lets time pass for the screen's
        // startup work before the menu is used.
        TestSapiServer.waitFor(() -> false);

        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menu_account_storage_empty_trash));
        TestSapiServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the request that the confirm button sends.
        TestSapiServer.waitFor(() -> server.asked("/sapi/media/trash?empty"));

        assertTrue(server.requests.toString(), server.asked("/sapi/media/trash?empty"));
    }
}
