/*
 * Writes a small file named me.JPG into the app's files directory and passes it to
 * ShareUriProvider.toShareUri. It checks that the returned Uri is not the file's own and names a
 * copy that starts with me and ends in lower-case .jpg.
 */
package com.gallavio.client.share.common;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.gallavio.client.controller.Controller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing a file: it is shared as a copy in the app's cache, whose name starts with the file's name. */
@RunWith(RobolectricTestRunner.class)
public class ShareUriProviderTest {

    @Test
    public void fileWithAShortNameIsShared() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.JPG");
        Files.write(picture.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));

        Uri shared = new ShareUriProvider(Controller.getInstance().getPlatformHelper()).toShareUri(picture);

        assertNotEquals(Uri.fromFile(picture), shared);
        assertTrue(String.valueOf(shared), shared.getLastPathSegment().startsWith("me"));
        // The source extension is upper-case JPG, so this also checks that the copy's extension is
        // lower-cased.
        assertTrue(String.valueOf(shared), shared.getLastPathSegment().endsWith(".jpg"));
    }
}
