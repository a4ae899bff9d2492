package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Joining a shared album from its invitation: the shared albums screen asks, the user joins, and the joined album's screen opens with the theme the manifest gives it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAlbumCollectionScreenTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void joinedAlbumOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.answer("/sapi/features", 200, "{\"responsetime\":" + System.currentTimeMillis() + ",\"data\":{\"features\":[]}}");
        server.answer("/sapi/label?join", 200, "{\"data\":{\"labelid\":77}}");
        server.answer("/sapi/label?get", 200, "{\"data\":{\"labels\":[{\"labelid\":\"77\",\"name\":\"Trip\","
                + "\"origin\":\"shared_label\",\"items\":[1001],\"types\":[\"picture\"]}]}}");
        // a user who has introduced themselves (the profile outlives the test's app)
        Configuration configuration = Controller.getInstance().getConfiguration();
        String profile = configuration.getProfileJson();
        configuration.setProfileJson("{data:{user:{generic:{firstname:\"Alice\",lastname:\"Liddell\"}, phones:[]}}}");
        try {
            // what the invitation link leaves for the shared albums screen
            Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_TOKEN, "invitation");
            Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_NAME, "Trip");
            Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES, "picture");
            SharedLabelScreen shared = Robolectric.buildActivity(SharedLabelScreen.class, new Intent(context, SharedLabelScreen.class)).setup().get();

            ScreenTestSupport.tap(ScreenTestSupport.findText(shared.getWindow().getDecorView(), "Join"));
            ScreenTestSupport.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AndroidAlbumCollectionScreen.class.getName(), open.getComponent().getClassName());

            AndroidAlbumCollectionScreen album = Robolectric.buildActivity(AndroidAlbumCollectionScreen.class, open).setup().get();
            assertFalse(album.isFinishing());
            assertEquals("Trip", String.valueOf(album.getTitle()));
        } finally {
            configuration.setProfileJson(profile);
        }
    }
}
