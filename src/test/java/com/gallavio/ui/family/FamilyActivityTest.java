package com.gallavio.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import com.google.android.material.tabs.TabLayout;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.activities.view.FamilySourcePagerView;
import com.gallavio.android.activities.view.FilesViewFragment;
import com.gallavio.android.activities.view.GalleryViewFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.folders.TestSapiServer;

import java.lang.ref.WeakReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The family screen: a user with a family sees the family's tabs (each page under its own title) and its members with the pending invites, one without creates a family from the hub's create page (leaving it and coming back with an invitation, the hub asks to join); a hub that the user closed is let go. */
@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    private static ActivityController<FamilyActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class);
        ActivityController<FamilyActivity> hub = Robolectric.buildActivity(FamilyActivity.class, intent).setup();
        TestSapiServer.waitFor(() -> hub.get().findViewById(R.id.family_empty_view_pager) != null);
        return hub;
    }

    /** The joiner widget's text and buttons as the user sees them, or "" while it is hidden. */
    private static String joiner(FamilyActivity screen) {
        if (screen.findViewById(R.id.familyjoinerwidget).getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder shown = new StringBuilder(((TextView) screen.findViewById(R.id.txt_familyjoiner)).getText());
        ViewGroup buttons = screen.findViewById(R.id.familyjoinerwidget_button_container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            shown.append(" [").append(((TextView) buttons.getChildAt(i)).getText()).append("]");
        }
        return shown.toString();
    }

    @Test
    public void familyShowsItsTabs() {
        server.answers.put("/sapi/family?get", "{\"data\":{\"families\":[{\"id\":5,\"name\":\"Rossi\",\"users\":["
                + "{\"userid\":\"u1\",\"firstname\":\"Ann\",\"owner\":true},{\"userid\":\"u2\",\"firstname\":\"Bob\"}],"
                + "\"invites\":[{\"email\":\"cy@example.com\",\"status\":\"P\"}]}]}}");
        // Ann, the owner, is signed in.
        Controller.getInstance().getConfiguration().setProfileJson("{data:{user:{generic:{userid:\"u1\",firstname:\"Ann\"}, phones:[]}}}");
        // The family as the app's refresh stores it.
        FamilyHelper.getInstance().updateFamilyMembers();

        FamilyActivity screen = open().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.tablayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.family_empty_view_pager).getVisibility());
        // The Gallery tab shows the family's gallery, the Files tab its files.
        TabLayout tabs = screen.findViewById(R.id.tablayout);
        ViewPager pager = screen.findViewById(R.id.view_pager);
        assertEquals("Gallery", tabs.getTabAt(0).getText().toString());
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof GalleryViewFragment);
        assertEquals("Files", tabs.getTabAt(1).getText().toString());
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof FilesViewFragment);

        // The members tab lists the pending invite with its status.
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ListView members = screen.findViewById(R.id.members_list);
        members.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 480, 2000);
        View invite = members.getChildAt(members.getCount() - 2);
        assertEquals("cy@example.com", ((TextView) invite.findViewById(R.id.invitefamilymember_cardview_name)).getText().toString());
        assertEquals("Invitation pending, expires today", ((TextView) invite.findViewById(R.id.invitefamilymember_cardview_status)).getText().toString());
    }

    @Test
    public void noFamilyCreatesOneFromTheCreatePage() {
        Controller.getInstance().getConfiguration().setProfileJson("{data:{user:{generic:{userid:\"u1\",firstname:\"Ann\",lastname:\"Rossi\"}, phones:[]}}}");
        ActivityController<FamilyActivity> hub = open();
        FamilyActivity screen = hub.get();
        assertEquals("", joiner(screen));

        // The user leaves the hub, opens an invitation link (it leaves its token) and comes back: the hub asks to join.
        hub.pause().stop();
        Controller.getGlobalProperties().put(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, "inv1");
        hub.restart().start().resume();
        assertEquals("You have been invited to join a family. Do you want to join? [Decline] [Join]", joiner(screen));
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);

        assertEquals(View.GONE, screen.findViewById(R.id.tablayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.family_empty_view_pager).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.familyviewplaceholder_create_family_container).getVisibility());

        // The user creates the family; the hub then shows it.
        String family = "{\"id\":5,\"name\":\"CloudFamily\",\"users\":[{\"userid\":\"u1\",\"firstname\":\"Ann\",\"owner\":true}],\"invites\":[]}";
        server.answers.put("/sapi/family?save", "{\"data\":{\"family\":" + family + "}}");
        server.answers.put("/sapi/family?get", "{\"data\":{\"families\":[" + family + "]}}");
        screen.findViewById(R.id.frafamilycreate_button).performClick();
        TestSapiServer.waitFor(() -> screen.findViewById(R.id.family_empty_view_pager).getVisibility() == View.GONE);

        assertTrue(server.asked("/sapi/family?save"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tablayout).getVisibility());
    }

    @Test
    public void aClosedHubIsLetGo() throws InterruptedException {
        Controller.getInstance().getConfiguration().setProfileJson("{data:{user:{generic:{userid:\"u1\",firstname:\"Ann\"}, phones:[]}}}");
        ActivityController<FamilyActivity> hub = open();
        WeakReference<Fragment> pager = new WeakReference<>(ScreenTestSupport.findFragment(hub.get(), FamilySourcePagerView.class));
        assertNotNull(pager.get());

        // The user closes the hub and opens it again: nothing keeps the closed one.
        hub.pause().stop().destroy();
        hub = null;
        open();
        for (int i = 0; i < 50 && pager.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }

        assertNull(pager.get());
    }
}
