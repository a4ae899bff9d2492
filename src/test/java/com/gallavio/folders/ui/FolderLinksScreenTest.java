/*
 * Opens FolderLinksScreen against a signed-in TestSapiServer. The server answers the link listing
 * with one link for folder 7, and the folder lookup with that folder. The test waits for the list
 * to show one row and taps it. It then checks that the next started activity is FoldersScreen with
 * "7" as its folder id extra.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** The shared folders screen: it lists the folders that have a link, and a tap opens that folder in the folders screen. */
@RunWith(RobolectricTestRunner.class)
public class FolderLinksScreenTest {

    /**
     * signedIn signs the user in before the test runs, and the rule closes the server when the
     * test ends.
     */
    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void sharedFoldersAreListedAndOpen() {
        // The link's folderid 7 and id 70 match the folder's id and linkid in the folder answer
        // below.
        server.answers.put("/sapi/link?get", "{\"success\":\"true\",\"data\":{\"links\":[{\"allowchanges\":false,"
                + "\"createddate\":1600000000000,\"expires\":0,\"folderid\":7,\"id\":70,\"lastupdate\":1600000000000,"
                + "\"maxusages\":0,\"name\":\"Trips\",\"notifyused\":false,\"password\":false,\"subfolderaccess\":true,"
                + "\"url\":\"http://localhost/l/70\"}]}}");
        server.answers.put("/sapi/media/folder?get",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":7,\"name\":\"Trips\",\"linkid\":70,\"date\":1600000000000}]}}");
        FolderLinksScreen screen = Robolectric.buildActivity(FolderLinksScreen.class,
                FolderLinksScreen.Companion.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        RecyclerView list = screen.findViewById(R.id.folder_links_recyclerview);
        // Waiting for a child view as well as the item count is needed because the tap below acts
        // on a row view, which can appear after the adapter reports its item.
        TestSapiServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();

        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity returns the intent that Robolectric recorded for the tap.
        Intent next = application.getNextStartedActivity();
        assertEquals(FoldersScreen.class.getName(), next.getComponent().getClassName());
        // The folder id travels as a string extra, not a number.
        assertEquals("7", next.getStringExtra(FoldersScreen.EXTRA_FOLDER_ID));
    }
}
