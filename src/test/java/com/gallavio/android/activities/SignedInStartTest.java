package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.folders.TestSapiServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The start of a signed-in user: the launcher screen opens the main screen, not the welcome screen; a shared album's join link opened on the device leads to the shared albums screen, where joining adds the album. */
@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {

    @Test
    public void launcherScreenOpensTheMainScreenForASignedInUser() throws Exception {
        SignedInUser.signIn();

        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();
        Intent next = NextScreen.of(splash);
        assertEquals(AndroidMainScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void joinLinkOpenedOnTheDeviceJoinsTheSharedAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        try (TestSapiServer server = new TestSapiServer()) {
            server.signIn();
            // The user has introduced themselves, so the join is offered at once.
            Controller.getInstance().getConfiguration().setProfileJson(
                    "{data:{user:{generic:{userid:\"u1\",firstname:\"Ann\",lastname:\"Rossi\"}}}}");
            server.answer("/sapi/features", 200, "{\"responsetime\":" + System.currentTimeMillis() + ",\"data\":{\"features\":[]}}");
            server.answers.put("/sapi/label?join", "{\"data\":{\"labelid\":55}}");
            server.answers.put("/sapi/label?get", "{\"data\":{\"labels\":[{\"labelid\":\"55\",\"name\":\"Trip\","
                    + "\"origin\":\"shared_label\",\"setid\":9,\"items\":[],\"types\":[\"picture\"]}]}}");

            Intent link = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("omh-v2://client-action/label/join/?joinLabelToken=T1&sourceName=Trip&sourceTypes=picture"));
            assertEquals(AndroidSplashScreen.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class, link).setup().get();
            // The splash screen hands the link on to the main screen, which opens the shared albums.
            AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, NextScreen.of(splash)).setup().get();
            Intent shared = NextScreen.of(main);
            assertEquals(SharedLabelScreen.class.getName(), shared.getComponent().getClassName());
            SharedLabelScreen screen = Robolectric.buildActivity(SharedLabelScreen.class, shared).setup().get();
            ShadowLooper.idleMainLooper();
            TextView join = ScreenTestSupport.findText(screen.findViewById(android.R.id.content),
                    Controller.getInstance().getCoreServices().lookup("label_accept_join"));
            ScreenTestSupport.tap(join);
            TestSapiServer.waitFor(() -> Controller.getInstance().getLabels().getLabelByGuid("55") != null);

            assertTrue(server.asked("/sapi/label?join"));
            Label album = Controller.getInstance().getLabels().getLabelByGuid("55");
            assertEquals("Trip", album.getName());
        }
    }
}
