package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.Store;

/**
 * Against the cloud server's stand-in: the user shares a folder's link from its link screen, and
 * the screen that edits the link reads its permissions back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFolderLinkTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @Test
    public void folderLinkIsCreatedAndItsPermissionsRead() throws Exception {
        Store.Folder trips = new Store.Folder(cloud.store().newId(), "Trips", cloud.account().rootFolderId, cloud.store().now());
        cloud.account().folders.put(trips.id, trips);
        cloud.signIn(Store.USER, Store.PASSWORD);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkPermissionsScreen.class).putExtra("folderid", String.valueOf(trips.id));
        LinkPermissionsScreen screen = Robolectric.buildActivity(LinkPermissionsScreen.class, intent).setup().get();
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_link_save);
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(Controller.getInstance().getConfiguration().getBrowserUrl() + "/link/"));

        LinkPermissionsScreen editing = Robolectric.buildActivity(LinkPermissionsScreen.class,
                new Intent(intent).putExtra("editing", true)).setup().get();
        TextView password = editing.findViewById(R.id.passwordsubtitle);
        assertTrue(ScreenTestSupport.waitFor(() -> password.getText().length() > 0));
        assertEquals("No password", password.getText().toString());
        assertEquals("Off", ((TextView) editing.findViewById(R.id.expirationsubtitle)).getText().toString());
    }
}
