package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.source.media.gallery.GalleryFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.picoftheday.StoredPicture;
import com.gallavio.sapisync.sapi.SapiValidationStore;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.Store;

/**
 * The start of the README: from the launcher screen, with the app's own server settings, the user
 * logs in with the account of the cloud server's stand-in that runs at that address (started
 * there when none runs) and goes on past the login; the gallery opens with the stand-in's picture
 * of the day, and the server's push of it, handed to the app as the README says, shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServerStartTest {

    @Rule
    public final CloudServerRule cloud = CloudServerRule.atTheAppsAddress();

    @Test
    public void launcherScreenLogsInAtTheAppsServerAddress() throws Exception {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        AndroidWelcomeScreen welcome = Robolectric.buildActivity(AndroidWelcomeScreen.class, NextScreen.named(AndroidWelcomeScreen.class)).setup().get();
        welcome.findViewById(R.id.welcomescreen_main_action).performClick();
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class, NextScreen.named(AndroidLoginScreen.class)).setup().get();
        ((EditText) login.findViewById(R.id.loginscreen_lblusername)).setText(Store.USER);
        ((EditText) login.findViewById(R.id.account_password_entry)).setText(Store.PASSWORD);
        login.findViewById(R.id.loginscreen_btnlogin).performClick();

        // A new account goes on to the e-mail request, and the login starts no other screen.
        Intent next = NextScreen.of(login);
        assertNotNull("no screen after the login", next);
        assertEquals(AndroidEmailRequestScreen.class.getName(), next.getComponent().getClassName());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theStandInsPictureOfTheDayIsTheGalleryCardAndItsPushShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The controller's store outlives the test's application: an earlier test's picture goes.
        StoredPicture.remove();
        cloud.signIn(Store.USER, Store.PASSWORD);
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(app, AndroidMainScreen.class)).setup().get();
        RecyclerView list = ScreenTestSupport.findView(ScreenTestSupport.findFragment(main, GalleryFragment.class).getView(), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> {
            list.measure(1080, 1920);
            list.layout(0, 0, 1080, 1920);
            View card = list.findViewById(R.id.pic_of_the_day_cover);
            return card != null && ((ImageView) card.findViewById(R.id.picturethumb_imgcover)).getDrawable() instanceof BitmapDrawable;
        }));
        // The card shows the stand-in's placeholder: a sun on a sky.
        Bitmap cover = ((BitmapDrawable) ((ImageView) list.findViewById(R.id.pic_of_the_day_cover).findViewById(R.id.picturethumb_imgcover)).getDrawable()).getBitmap();
        assertTrue(isSun(cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2)));
        assertTrue(Color.blue(cover.getPixel(2, 2)) > 200 && Color.red(cover.getPixel(2, 2)) < 150);

        // The server pushes today's picture: the host hands the push to the app's receiver as Play
        // services does, and runs the messaging service that the receiver starts.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("type", "potd")
                .putExtra("itemid", pictureOfTheDayId()));
        Intent[] messaging = new Intent[1];
        assertTrue(ScreenTestSupport.waitFor(() -> {
            for (Intent next; messaging[0] == null && (next = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                if ("com.google.firebase.MESSAGING_EVENT".equals(next.getAction())) messaging[0] = next;
            }
            return messaging[0] != null;
        }));
        Robolectric.buildService(GCMMessageListenerService.class, messaging[0]).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(notifications).getNotification(18) != null));
        Notification shown = Shadows.shadowOf(notifications).getNotification(18);
        Bitmap picture = shown.getLargeIcon().getBitmap();
        assertTrue(isSun(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
    }

    /** Today's picture as the stand-in at the app's address lists it (the one it pushes). */
    private static String pictureOfTheDayId() throws IOException {
        URL url = new URL(Controller.getInstance().getConfiguration().getBrowserUrl() + "/sapi/media/picoftheday?action=get&validationkey="
                + SapiValidationStore.getInstance().getValidationKey());
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("media")
                    .get(0).getAsJsonObject().get("id").getAsString();
        }
    }

    private static boolean isSun(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) > 180 && Color.blue(pixel) < 150;
    }
}
