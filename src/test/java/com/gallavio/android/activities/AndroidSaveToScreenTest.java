/*
 * Checks the device folder browser used for saving. The test waits for the first listing and
 * creates a "Trips" folder inside its first entry. It taps that entry and waits until the listing
 * shows "Trips". It then confirms and expects the opened folder back as the result, with the
 * forced flag echoed.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import bd.com.robi.mydrive.R;

import com.gallavio.folders.TestSapiServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Save to the device: the screen browses the device's folders, a tap opens one, and "save here" returns it to the caller. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSaveToScreenTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void openedFolderIsReturned() {
        // The intent that SaveItemsHandler asks for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidSaveToScreen.class)
                .putExtra("PARAM_BWS_FORCED", true);
        AndroidSaveToScreen screen = Robolectric.buildActivity(AndroidSaveToScreen.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.frafilebrowser_list);
        TestSapiServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The first entry of the initial listing serves as the folder the test opens.
        File root = (File) list.getAdapter().getItem(0);
        // The folder is created only after the list has loaded, so its appearance in the next
        // listing proves that the tap opened the root.
        new File(root, "Trips").mkdirs();

        list.performItemClick(null, 0, 0);
        // The listing's first entry being "Trips" is the only signal the test has that navigation
        // into the root has finished.
        TestSapiServer.waitFor(() -> list.getAdapter().getCount() > 0 && ((File) list.getAdapter().getItem(0)).getName().equals("Trips"));
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_selectpicture_confirm);

        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The returned path is the opened folder, not "Trips", which was only listed and never
        // tapped.
        assertEquals(root, shadow.getResultIntent().getSerializableExtra("RESULT_PATH_SELECTED"));
        // The flag given in the launch intent must come back in the result intent.
        assertTrue(shadow.getResultIntent().getBooleanExtra("PARAM_BWS_FORCED", false));
    }
}
