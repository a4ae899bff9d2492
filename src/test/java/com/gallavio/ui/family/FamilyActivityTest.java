package com.gallavio.ui.family;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The family screen: a user with a family sees the family's tabs, one without sees the page that creates a family. */
@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    private static FamilyActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FamilyActivity.class);
        FamilyActivity screen = Robolectric.buildActivity(FamilyActivity.class, intent).setup().get();
        TestSapiServer.waitFor(() -> screen.findViewById(R.id.family_empty_view_pager) != null);
        return screen;
    }

    @Test
    public void familyShowsItsTabs() {
        server.answers.put("/sapi/family?get", "{\"data\":{\"families\":[{\"id\":5,\"name\":\"Rossi\",\"users\":["
                + "{\"userid\":\"u1\",\"firstname\":\"Ann\",\"owner\":true},{\"userid\":\"u2\",\"firstname\":\"Bob\"}],\"invites\":[]}]}}");
        // The family as the app's refresh stores it.
        FamilyHelper.getInstance().updateFamilyMembers();

        FamilyActivity screen = open();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.tablayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.family_empty_view_pager).getVisibility());
    }

    @Test
    public void noFamilyShowsTheCreatePage() {
        FamilyActivity screen = open();

        assertEquals(View.GONE, screen.findViewById(R.id.tablayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.family_empty_view_pager).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.familyviewplaceholder_create_family_container).getVisibility());
    }
}
