/*
 * Drives the family invite screen against a test server that answers fixed JSON for each request
 * path and records every request. Three answers are set up: save creates family 5, get lists it,
 * and send returns one pending invite. The test types an address, picks the invite menu action,
 * and waits for the send. It then checks the request, the screen's result and finishing, and the
 * invite kept by FamilyHelper.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The family invite: the owner types an e-mail address and sends; the invitation goes to the server and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class AndroidFamilyInviteScreenTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void typedAddressIsInvited() {
        // No family yet: the screen creates one first.
        server.answers.put("/sapi/family?save", "{\"data\":{\"family\":{\"id\":5,\"name\":\"CloudFamily\",\"users\":[],\"invites\":[]}}}");
        // Get returns the same family id 5 as save, so a lookup after creation finds the family
        // that was just made.
        server.answers.put("/sapi/family?get", "{\"data\":{\"families\":[{\"id\":5,\"name\":\"CloudFamily\",\"users\":[],\"invites\":[]}]}}");
        // This returned invite, with its e-mail, is what FamilyHelper holds at the end of the
        // test.
        server.answers.put("/sapi/family/invite?send", "{\"data\":{\"invites\":[{\"email\":\"ann@example.com\",\"status\":\"P\"}]}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidFamilyInviteScreen.class);
        AndroidFamilyInviteScreen screen = Robolectric.buildActivity(AndroidFamilyInviteScreen.class, intent).setup().get();

        ((EditText) screen.findViewById(R.id.familyinviteedittext)).setText("ann@example.com");
        // clickMenuItem dispatches the options-item selection for the invite action without
        // inflating a real menu.
        Shadows.shadowOf(screen).clickMenuItem(R.id.menu_invite_ok);
        // Polls until the server has recorded the send. The wait's return value is ignored, so the
        // assertion below is what fails on a timeout.
        TestSapiServer.waitFor(() -> server.asked("/sapi/family/invite?send"));

        assertTrue(server.asked("/sapi/family/invite?send"));
        // The path alone is not enough: at least one recorded send request must also contain the
        // typed address.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/sapi/family/invite?send") && r.contains("ann@example.com")));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // The pending invitation is kept for the family screen.
        TestSapiServer.waitFor(() -> !FamilyHelper.getInstance().getInvites().isEmpty());
        assertEquals("ann@example.com", FamilyHelper.getInstance().getInvites().get(0).getEmail());
    }
}
