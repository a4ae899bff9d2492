/*
 * Drives FoldersScreen through Robolectric against a signed-in TestSapiServer keyed by
 * "path?action". Each test puts answers for the folder lookup, its subfolder listing and its
 * files, then starts the screen with EXTRA_FOLDER_ID. It polls with waitFor, which idles the main
 * looper, until the title or list shows the loaded data. createFolder and waitForListing share the
 * create-dialog steps and the wait for a reload to finish. Tests then check the recorded requests,
 * toast texts, started intents or dialog text.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud folders screen: opened on a folder, it shows its name and lists its subfolders and files from the server, and creates new folders in it or says why the server refused one, and shares its link (moving files: CloudFolderLinkTest). */
@RunWith(RobolectricTestRunner.class)
public class FoldersScreenTest {

    /**
     * Signs in before each test, points the configuration at this server, and closes the server
     * when the test ends.
     */
    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void folderContentIsListed() {
        // Folder 7's name, Trips, becomes the screen title.
        server.answers.put("/sapi/media/folder?get",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":7,\"name\":\"Trips\",\"date\":1600000000000}]}}");
        // One subfolder here and one file below, both in folder 7, make the two items waited for.
        server.answers.put("/sapi/media/folder?list",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":8,\"name\":\"Rome\",\"parentid\":7,\"date\":1600000000000}]}}");
        server.answers.put("/sapi/media?get",
                "{\"success\":\"true\",\"data\":{\"media\":[{\"id\":\"31\",\"name\":\"beach.jpg\",\"size\":100,"
                        + "\"mediatype\":\"picture\",\"folderid\":7,\"modificationdate\":1600000000000}],\"more\":false}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoldersScreen.class)
                .putExtra(FoldersScreen.EXTRA_FOLDER_ID, "7");
        FoldersScreen screen = Robolectric.buildActivity(FoldersScreen.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.folders_recyclerview);
        // Two items means both the subfolder listing and the file listing have arrived.
        TestSapiServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        assertEquals("Trips", screen.getTitle());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Opens folder 7 and enters a new folder's name in the create dialog; the server answers the save with saveAnswer. */
    private FoldersScreen createFolder(String name, String saveAnswer) {
        // Empty subfolder and file lists, so the outcome only depends on the save answer.
        server.answers.put("/sapi/media/folder?get",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":7,\"name\":\"Trips\",\"date\":1600000000000}]}}");
        server.answers.put("/sapi/media/folder?list", "{\"success\":\"true\",\"data\":{\"folders\":[]}}");
        server.answers.put("/sapi/media?get", "{\"success\":\"true\",\"data\":{\"media\":[],\"more\":false}}");
        // A success body or an error body, chosen by the caller.
        server.answers.put("/sapi/media/folder?save", saveAnswer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoldersScreen.class)
                .putExtra(FoldersScreen.EXTRA_FOLDER_ID, "7");
        FoldersScreen screen = Robolectric.buildActivity(FoldersScreen.class, intent).setup().get();
        // Waits for the title so the folder is loaded before its menu is used.
        TestSapiServer.waitFor(() -> "Trips".equals(String.valueOf(screen.getTitle())));

        // clickMenuItem on the activity's shadow runs the menu handler as a tap would.
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_create_folder);
        TestSapiServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_dialog_edit_text)).setText(name);
        // The positive button submits the name typed into the dialog's edit text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns only after the save request is recorded, so callers can check the request or
        // wait for its outcome.
        TestSapiServer.waitFor(() -> server.asked("/sapi/media/folder?save"));
        return screen;
    }

    /**
     * Waits until the screen has asked for the shown folder's subfolders at least the given number of times and
     * has loaded them, so that no listing is still under way when the test's server closes.
     */
    private void waitForListing(FoldersScreen screen, long listings) {
        // A hidden spinner means the load has finished; the count alone would pass while a listing
        // is still running.
        TestSapiServer.waitFor(() -> listings() >= listings && screen.findViewById(R.id.folders_spinner).getVisibility() != View.VISIBLE);
    }

    private long listings() {
        // Counts every listing request recorded since the server started, including the screen's
        // first load.
        return server.requests.stream().filter(r -> r.startsWith("/sapi/media/folder?list")).count();
    }

    @Test
    public void newFolderIsCreatedInTheShownFolder() {
        // The name has spaces around it; the request check below expects plain "Rome".
        FoldersScreen screen = createFolder(" Rome ", "{\"success\":\"true\",\"data\":{\"id\":8}}");
        // The folder is listed again once it is made.
        waitForListing(screen, 2);

        // The full request list is the failure message, so a miss shows what was actually sent.
        // parentid 7 shows the folder was made in the shown folder.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("/sapi/media/folder?save")
                && r.contains("\"name\":\"Rome\"") && r.contains("\"parentid\":7")));
    }

    @Test
    public void tooDeepFolderIsRefusedWithItsMessage() {
        // The server's own message, "max depth", is not what the user sees.
        createFolder("Rome", "{\"error\":{\"code\":\"FOL-1015\",\"message\":\"max depth\"}}");
        TestSapiServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast shows the app's text for code FOL-1015.
        assertEquals("Folders cannot be nested this deep.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkOfTheShownFolderIsShared() {
        // Saved before the screen is built; only this test and the trash test set a SAPI version.
        TestSapiServer.loadSystemInformation("{\"sapiversion\":\"26.0.0\"}");
        server.answers.put("/sapi/media/folder?get",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":7,\"name\":\"Trips\",\"date\":1600000000000}]}}");
        server.answers.put("/sapi/media/folder?list", "{\"success\":\"true\",\"data\":{\"folders\":[]}}");
        server.answers.put("/sapi/media?get", "{\"success\":\"true\",\"data\":{\"media\":[],\"more\":false}}");
        // This answer puts success, id and url inside data.
        server.answers.put("/sapi/link/folder?save", "{\"data\":{\"id\":70,\"success\":\"true\",\"url\":\"http://localhost/l/70\"}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoldersScreen.class)
                .putExtra(FoldersScreen.EXTRA_FOLDER_ID, "7");
        FoldersScreen screen = Robolectric.buildActivity(FoldersScreen.class, intent).setup().get();
        TestSapiServer.waitFor(() -> "Trips".equals(String.valueOf(screen.getTitle())));

        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_share_link_folder);
        // Waits for the share chooser to start, then for the second listing to finish.
        TestSapiServer.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        waitForListing(screen, 2);

        // The link is created for the shown folder, 7.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("/sapi/link/folder?save") && r.contains("\"folderid\":7")));
        // The chooser wraps the share intent in EXTRA_INTENT, and the URL from the save answer is
        // its EXTRA_TEXT.
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost/l/70", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openedFolderIsTrashedWithItsMessage() {
        TestSapiServer.loadSystemInformation("{\"sapiversion\":\"26.0.0\"}");
        // Folder 3 is the root; its only subfolder is Trips, id 7.
        server.answers.put("/sapi/media/folder?get",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":3,\"name\":\"root\",\"magic\":true,\"date\":1600000000000}]}}");
        server.answers.put("/sapi/media/folder?list",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":7,\"name\":\"Trips\",\"parentid\":3,\"date\":1600000000000}]}}");
        server.answers.put("/sapi/media?get", "{\"success\":\"true\",\"data\":{\"media\":[],\"more\":false}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoldersScreen.class)
                .putExtra(FoldersScreen.EXTRA_FOLDER_ID, "3");
        FoldersScreen screen = Robolectric.buildActivity(FoldersScreen.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.folders_recyclerview);
        // One item, the Trips subfolder, since there are no files.
        TestSapiServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // The user opens "Trips" (tapping it again if the tap came as the screen listed its folder again) and
        // deletes it from the menu, confirming.
        TestSapiServer.waitFor(() -> {
            // The spinner being hidden means the folder has finished listing.
            boolean listed = screen.findViewById(R.id.folders_spinner).getVisibility() != View.VISIBLE;
            StringBuilder path = new StringBuilder();
            // collectTexts gathers the breadcrumb texts, which contain "Trips" once that folder is
            // open.
            ScreenTestSupport.collectTexts(screen.findViewById(R.id.breadcrumbs_view), path);
            // Tap only when the listing is done, Trips is not yet open and the list still shows
            // one row; a tap swallowed by a reload is repeated on a later poll.
            if (listed && !path.toString().contains("Trips") && list.getAdapter().getItemCount() == 1) {
                // Measuring and laying out the list creates its row views, so getChildAt(0) has a
                // view to click.
                list.measure(1080, 1920);
                list.layout(0, 0, 1080, 1920);
                list.getChildAt(0).performClick();
            }
            return listed && path.toString().contains("Trips");
        });
        // The listing count before the delete lets the wait below require one more listing after
        // it.
        long listed = listings();
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_delete_folder);
        TestSapiServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSapiServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        waitForListing(screen, listed + 1);

        // The soft delete must name the opened folder 7 in exactly this body.
        assertTrue(server.requests.toString(), server.requests.contains("/sapi/media/folder?softdelete {\"data\":{\"ids\":[7]}}"));
        assertEquals("Moved to the trash.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadingALargeFileOnMobileDataAsksFirst() {
        // Mobile data (as Robolectric's network is) with the saver set to ask for large items only.
        Controller.getInstance().getConfiguration().setBandwidthSaver(2);
        server.answers.put("/sapi/media/folder?get",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":7,\"name\":\"Trips\",\"date\":1600000000000}]}}");
        server.answers.put("/sapi/media/folder?list", "{\"success\":\"true\",\"data\":{\"folders\":[]}}");
        // A 100-byte picture and a 50,000,000-byte video; the picture's later modification date
        // matches it being listed first, so the video is row 1.
        server.answers.put("/sapi/media?get", "{\"success\":\"true\",\"data\":{\"media\":["
                + "{\"id\":\"31\",\"name\":\"beach.jpg\",\"size\":100,\"mediatype\":\"picture\",\"folderid\":7,\"modificationdate\":1600000000001},"
                + "{\"id\":\"32\",\"name\":\"dive.mp4\",\"size\":50000000,\"mediatype\":\"video\",\"folderid\":7,\"modificationdate\":1600000000000}],"
                + "\"more\":false}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoldersScreen.class)
                .putExtra(FoldersScreen.EXTRA_FOLDER_ID, "7");
        FoldersScreen screen = Robolectric.buildActivity(FoldersScreen.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.folders_recyclerview);
        TestSapiServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Layout creates the row views that getChildAt reads.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);

        // The user downloads the large video, listed below the small picture, from its row's menu.
        View video = list.getChildAt(1);
        // Confirms that row 1 is the video before using its menu.
        assertNotNull(ScreenTestSupport.findText(video, "dive.mp4"));
        // Runs the download item of the row's own menu, as a tap on it would.
        ScreenTestSupport.findView(video, ActionMenuView.class).getMenu().performIdentifierAction(R.id.menuid_download, 0);
        TestSapiServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertNotNull("no question before the download", ShadowDialog.getLatestDialog());
        // android.R.id.message is the AlertDialog's message view.
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You are not on Wi-Fi. Download large items over mobile data?", question.getText().toString());
    }
}
