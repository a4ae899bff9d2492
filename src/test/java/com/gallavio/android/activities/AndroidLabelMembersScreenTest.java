/*
 * Stores three LabelOwner rows, two under label 42 and one under 43, then opens the members screen
 * with label id 42 as an extra. The test expects exactly the two rows of label 42, u1 then u2, so
 * the row under 43 must be left out. The screen reads the rows from the repository, not from the
 * server.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import app.core.common.labels.LabelOwner;

import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.folders.TestSapiServer;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The members of a shared album: the screen lists the people the label is shared with, stored when the label was synced. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLabelMembersScreenTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void membersOfTheLabelAreListed() throws Exception {
        // The second constructor argument groups the row under a label: 42 matches the intent
        // extra below, and 43 does not.
        LabelOwner owner = new LabelOwner("u1", 42L);
        owner.setFirstName("Ann");
        owner.setLastName("Rossi");
        owner.setOwner(true);
        LabelOwner guest = new LabelOwner("u2", 42L);
        guest.setFirstName("Bob");
        guest.setLastName("Bianchi");
        LabelOwner other = new LabelOwner("u3", 43L);
        other.setFirstName("Carl");
        LabelUsersRepository.getInstance().updateItems(Arrays.asList(owner, guest, other));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLabelMembersScreen.class)
                .putExtra("EXTRA_LABEL_ID", 42L);
        AndroidLabelMembersScreen screen = Robolectric.buildActivity(AndroidLabelMembersScreen.class, intent).setup().get();
        // The list is taken as the first child of the content frame, so the screen's content view
        // must be a bare ListView.
        ListView members = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The adapter is set only once the members have loaded, so the test polls for it before
        // counting.
        TestSapiServer.waitFor(() -> members.getAdapter() != null);

        assertEquals(2, members.getAdapter().getCount());
        assertEquals("u1", ((LabelOwner) members.getAdapter().getItem(0)).getUserId());
        assertEquals("u2", ((LabelOwner) members.getAdapter().getItem(1)).getUserId());
    }
}
