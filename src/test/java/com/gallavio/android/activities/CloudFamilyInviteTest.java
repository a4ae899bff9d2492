package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.family.FamilyModel;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.Store;

/**
 * Against the cloud server's stand-in: a user without a family invites two addresses from the
 * family invite screen; the family is created on the stand-in with the user as its owner, and the
 * two invitations come back pending.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFamilyInviteTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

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
}
