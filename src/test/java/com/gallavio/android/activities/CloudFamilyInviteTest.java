package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import bd.com.robi.mydrive.R;

import com.gallavio.android.work.HeldWork;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.ClientActionDispatcher;
import com.gallavio.client.engine.ClientActionUriResolver;
import com.gallavio.client.engine.DefaultClientActionHandlerFactory;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.ui.family.FamilyActivity;

import java.net.URI;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import server.Store;

/**
 * Against the cloud server's stand-in: a user without a family invites two addresses from the
 * family invite screen; the family is created on the stand-in with the user as its owner, and the
 * two invitations come back pending. An invited user opens the family's link and joins from the
 * family hub's join prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFamilyInviteTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @After
    public void release() {
        HeldWork.release();
    }

    @Test
    public void familyIsCreatedAndTwoInvitesSent() throws Exception {
        cloud.signIn(Store.USER, Store.PASSWORD);
        AndroidFamilyInviteScreen screen = Robolectric.buildActivity(AndroidFamilyInviteScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), AndroidFamilyInviteScreen.class)).setup().get();
        EditText address = screen.findViewById(R.id.familyinviteedittext);
        address.setText("ann@example.test");
        screen.findViewById(R.id.familyinvite_add_button).performClick();
        address.setText("ben@example.test");
        Shadows.shadowOf(screen).clickMenuItem(R.id.menu_invite_ok);

        FamilyHelper family = FamilyHelper.getInstance();
        assertTrue(ScreenTestSupport.waitFor(() -> family.getInvites().size() == 2));
        TreeSet<String> invited = new TreeSet<>();
        for (FamilyModel.FamilyInvite invite : family.getInvites()) {
            invited.add(invite.getEmail());
        }
        assertEquals(new TreeSet<>(Arrays.asList("ann@example.test", "ben@example.test")), invited);
        assertEquals(1, family.getMembers().size());
        assertEquals(Store.USER, family.getMembers().get(0).getUserId());
        assertTrue(family.getMembers().get(0).isOwner());
    }

    @Test
    public void invitedUserJoinsFromTheHub() throws Exception {
        HeldWork.hold(RuntimeEnvironment.getApplication());
        // The owner creates the family and shares its invitation link.
        cloud.signIn(Store.USER, Store.PASSWORD);
        FamilyHelper.getInstance().saveFamily();
        String link = FamilyHelper.getInstance().getInviteLink();
        ScreenTestSupport.signOut();
        ScreenTestSupport.freshApp();

        // Ben signs in on this device and opens the link, as the main screen dispatches it.
        Store.Account ben = cloud.store().createAccount("ben", "ben12345", "ben@example.test");
        ben.firstName = "Ben";
        ben.lastName = "Bianchi";
        cloud.signIn("ben", "ben12345");
        new ClientActionDispatcher(new ClientActionUriResolver(), new DefaultClientActionHandlerFactory()).dispatch(URI.create(link));
        ActivityController<FamilyActivity> hubScreen = Robolectric.buildActivity(FamilyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class)).setup();
        FamilyActivity hub = hubScreen.get();
        ScreenTestSupport.tap(ScreenTestSupport.findText(hub.findViewById(R.id.familyjoinerwidget), "Join"));

        FamilyHelper family = FamilyHelper.getInstance();
        assertTrue(ScreenTestSupport.waitFor(() -> family.getMembers().size() == 2));
        assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(hub.findViewById(R.id.familyjoinerwidget), "You have joined the family.") != null));
        TreeSet<String> members = new TreeSet<>();
        for (FamilyModel.FamilyMember member : family.getMembers()) {
            members.add(member.getUserId());
        }
        assertEquals(new TreeSet<>(Arrays.asList("ben", Store.USER)), members);

        // Back on the hub later, Ben is not asked to join again.
        hubScreen.pause().stop();
        hubScreen.restart().start().resume();
        assertEquals(View.GONE, hub.findViewById(R.id.familyjoinerwidget).getVisibility());
    }
}
