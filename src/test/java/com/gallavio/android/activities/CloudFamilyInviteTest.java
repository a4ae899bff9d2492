package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.work.HeldWork;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.ui.family.FamilyActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.ShadowLooper;

import server.Store;

/**
 * Against the cloud server's stand-in: a user without a family invites two addresses from the
 * family invite screen; the family is created on the stand-in with the user as its owner, and the
 * two invitations come back pending. A user who has not introduced himself creates a family from
 * the hub with one tap and his name; another, signed up on the stand-in's page, follows its link
 * from the launcher to the hub and joins it once he has introduced himself.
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

    /** On the introduce-yourself screen that the caller opened, the user gives his name; the caller then goes on. */
    private static void introduce(ActivityController<? extends Activity> caller, String first, String last) throws Exception {
        Intent request = Shadows.shadowOf(caller.get()).getNextStartedActivity();
        caller.pause().stop();
        IntroduceYourselfEditProfileActivity screen = Robolectric.buildActivity(IntroduceYourselfEditProfileActivity.class, request).setup().get();
        ShadowLooper.idleMainLooper();
        List<EditText> names = new ArrayList<>();
        fields(screen.findViewById(R.id.fragment_profile_info), names);
        names.get(0).setText(first);
        names.get(1).setText(last);
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_edit_profile_confirm);
        assertTrue(ScreenTestSupport.waitFor(screen::isFinishing));
        caller.restart().start();
        Shadows.shadowOf(caller.get()).receiveResult(request, Shadows.shadowOf(screen).getResultCode(), null);
        caller.resume();
    }

    private static void fields(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void familyIsCreatedAfterTheIntroductionAndJoinedFromItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HeldWork.hold(app);
        // The owner, who has not introduced himself yet, creates the family from the hub: one tap, then his name.
        cloud.signIn(Store.USER, Store.PASSWORD);
        ActivityController<FamilyActivity> ownersHub = Robolectric.buildActivity(FamilyActivity.class, new Intent(app, FamilyActivity.class)).setup();
        ownersHub.get().findViewById(R.id.frafamilycreate_button).performClick();
        introduce(ownersHub, "Dan", "Demo");
        FamilyHelper family = FamilyHelper.getInstance();
        assertTrue(ScreenTestSupport.waitFor(() -> family.getMembers().size() == 1));
        assertTrue(ScreenTestSupport.waitFor(() -> ownersHub.get().findViewById(R.id.family_empty_view_pager).getVisibility() == View.GONE));
        String link = family.getInviteLink();
        ScreenTestSupport.signOut();
        ScreenTestSupport.freshApp();

        // Frank signs up on the stand-in's page and, signed in on this device, follows the link: the page sends
        // the phone on to the app, whose launcher takes it to the main screen and that to the hub.
        String server = Controller.getInstance().getConfiguration().getBrowserUrl();
        HttpURLConnection signUp = (HttpURLConnection) new URL(server + "/signup").openConnection();
        signUp.setRequestMethod("POST");
        signUp.setDoOutput(true);
        signUp.getOutputStream().write("username=frank&password=frank123&email=frank%40example.test".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, signUp.getResponseCode());
        // He accepted the terms as he signed up.
        cloud.store().account("frank").termsAccepted = true;
        cloud.signIn("frank", "frank123");
        HttpURLConnection web = (HttpURLConnection) new URL(link).openConnection();
        web.setInstanceFollowRedirects(false);
        assertEquals(302, web.getResponseCode());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(web.getHeaderField("Location")))).setup().get();
        Robolectric.buildActivity(AndroidMainScreen.class, NextScreen.of(splash)).setup();
        ActivityController<FamilyActivity> hubScreen = Robolectric.buildActivity(FamilyActivity.class, NextScreen.named(FamilyActivity.class)).setup();
        FamilyActivity hub = hubScreen.get();
        // He introduces himself, and the join goes on at once.
        introduce(hubScreen, "Frank", "Fisher");

        assertTrue(ScreenTestSupport.waitFor(() -> family.getMembers().size() == 2));
        assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(hub.findViewById(R.id.familyjoinerwidget), "You have joined the family.") != null));
        // The hub's members tab lists both, as the stand-in holds them.
        ((ViewPager) hub.findViewById(R.id.view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ListView list = hub.findViewById(R.id.members_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder shown = new StringBuilder();
        ScreenTestSupport.collectTexts(list, shown);
        assertEquals("Dan Demo|Frank Fisher|", shown.toString());

        // Back on the hub later, Frank is not asked to join again.
        hubScreen.pause().stop();
        hubScreen.restart().start().resume();
        assertEquals(View.GONE, hub.findViewById(R.id.familyjoinerwidget).getVisibility());
    }
}
