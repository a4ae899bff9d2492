/*
 * Opens FoldersPickerScreen with the move configuration. The server's root folder is 3, with one
 * subfolder and no files. The test waits until the picker fragment has a non-empty current path
 * and presses the add button. It expects RESULT_OK, a FolderPath whose guid is "3" under
 * RESULT_PATH, and the screen finishing.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import bd.com.robi.mydrive.R;

import com.gallavio.folders.FolderPath;
import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The folder picker: it opens on the root folder, and its main button returns the folder shown to the caller. */
@RunWith(RobolectricTestRunner.class)
public class FoldersPickerScreenTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void mainButtonReturnsTheFolderShown() {
        // The root folder 3 comes from the root lookup; the subfolder's parentid 3 ties it to that
        // root.
        server.answers.put("/sapi/media/folder/root?get",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":3,\"name\":\"root\",\"magic\":true,\"date\":1600000000000}]}}");
        server.answers.put("/sapi/media/folder?list",
                "{\"success\":\"true\",\"data\":{\"folders\":[{\"id\":8,\"name\":\"Rome\",\"parentid\":3,\"date\":1600000000000}]}}");
        // An empty file list, so the root holds only the subfolder.
        server.answers.put("/sapi/media?get", "{\"success\":\"true\",\"data\":{\"media\":[],\"more\":false}}");
        // The intent that the folders screen builds for moving files.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoldersPickerScreen.class)
                .putExtra("EXTRA_CONFIGURATION", new FoldersPickerScreen.FolderPickerConfiguration(
                        "folder_picker_title_move", "folder_picker_action_move"));
        FoldersPickerScreen screen = Robolectric.buildActivity(FoldersPickerScreen.class, intent).setup().get();
        // The current path is null before the fragment is ready and empty until the root arrives,
        // so both are checked.
        TestSapiServer.waitFor(() -> screen.getPickerFragment().getCurrentPath() != null
                && !screen.getPickerFragment().getCurrentPath().isEmpty());

        // No subfolder was opened, so the folder shown, and returned, is the root.
        screen.findViewById(R.id.folders_picker_add_button).performClick();

        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result intent carries the path as a Serializable under RESULT_PATH.
        FolderPath path = (FolderPath) shadow.getResultIntent().getSerializableExtra("RESULT_PATH");
        assertEquals("3", path.guid());
        assertEquals(true, screen.isFinishing());
    }
}
