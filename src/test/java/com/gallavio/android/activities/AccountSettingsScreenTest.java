/*
 * Tests the account settings screen against a local cloud server rule. Each test signs in and then
 * opens the screen from a navigator-style intent. The first test stores a profile, checks that the
 * names are shown, confirms logout, and follows the app to the welcome screen, also on a fresh
 * splash start. The second scans two camera pictures and drives the picture chooser by hand. It
 * then feeds the chooser's result back and compares the uploaded bytes and the shown square
 * bitmap. The third stores an item on the server and compares the storage tab's figures with those
 * in the main screen's side menu.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Store;

/**
 * The account settings: the personal info tab shows the user's profile, and its logout, once confirmed, signs the user out
 * and leaves for the welcome screen; its picture, picked from the device's pictures, is sent to the server and shown;
 * the storage figures of its storage tab are those that the side menu shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsScreenTest {

    /**
     * The local cloud server; signIn, store and account reach its accounts and their stored items.
     */
    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @Test
    public void showsTheProfileAndLogsOut() throws Exception {
        // signIn returns the configuration, and a profile JSON with first name, last name and user
        // id is saved into it before the screen reads it.
        Configuration configuration = SignedInUser.signIn();
        configuration.setProfileJson("{data:{user:{generic:{firstname:\"Alice\",lastname:\"Liddell\",userid:\"alice\"}, phones:[]}}}");
        configuration.save();

        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);
        AndroidAccountSettingsScreen screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class, intent).setup().get();
        // Runs main-looper tasks for one second of simulated time so the profile is loaded and
        // shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        StringBuilder shown = new StringBuilder();
        ScreenTestSupport.collectTexts(screen.getWindow().getDecorView(), shown);
        // collectTexts joins view texts with bars, so the two names must appear as consecutive
        // text views.
        assertTrue(shown.toString(), shown.toString().contains("|Alice|Liddell|"));

        // Clears the launches made while the screen opened, so the next started activity is the
        // one that logout starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menu_account_profile_logout));
        ShadowLooper.idleMainLooper();
        // The logout confirmation dialog; its positive button performs the logout.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidWelcomeScreen.class.getName(), next.getComponent().getClassName());

        // The logout sticks: the next start of the app asks for the sign-in again.
        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();
        assertEquals(AndroidWelcomeScreen.class.getName(), NextScreen.of(splash).getComponent().getClassName());
    }

    @Test
    public void thePickedPictureBecomesTheProfilePicture() throws Exception {
        cloud.signIn(Store.USER, Store.PASSWORD);
        // Two JPEGs are scanned in as camera pictures, so the chooser should list exactly two
        // items.
        ScreenTestSupport.scanCameraPictures(RuntimeEnvironment.getApplication(), "IMG_0001.jpg", "IMG_0002.jpg");
        AndroidAccountSettingsScreen screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID)).setup().get();
        ShadowLooper.idleMainLooper();
        ImageView picture = screen.findViewById(R.id.account_imageview);
        picture.performClick();
        // Tapping the picture starts the chooser for a result; Robolectric records the intent
        // instead of launching it.
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(screen).getNextStartedActivityForResult();

        // The chooser lists the device's two pictures with their thumbnails; the user selects one and taps Done.
        AndroidEditPictureAccountScreen chooser = Robolectric.buildActivity(AndroidEditPictureAccountScreen.class, choose.intent).setup().get();
        RecyclerView list = ScreenTestSupport.findView(chooser.getWindow().getDecorView(), RecyclerView.class);
        // The list fills asynchronously; this polls until both scanned pictures are in the
        // adapter.
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2));
        // Laying out the list gives it child rows to inspect and tap.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // The gallery table that hasThumbnail and the pick below use to look up an item by the id
        // its row shows.
        Table gallery = Controller.getInstance().getContentStore().getSource(2048).getTable();
        // Thumbnails are made in the background; both rows must have a local thumbnail path before
        // a picture is picked.
        assertTrue(ScreenTestSupport.waitFor(() -> hasThumbnail(list.getChildAt(0), gallery) && hasThumbnail(list.getChildAt(1), gallery)));
        MediaBaseThumbnailView first = ScreenTestSupport.findView(list, MediaBaseThumbnailView.class);
        // Multiselect mode is entered first, so the tap on the first row selects it.
        assertTrue(Shadows.shadowOf(chooser).clickMenuItem(R.id.menuid_enter_multiselect));
        first.performClick();
        ShadowLooper.idleMainLooper();
        // The confirm item sits in the action bar as an ActionMenuItemView, so it is found by
        // walking the decor view.
        tapActionItem(chooser.getWindow().getDecorView(), R.id.menuid_selectpicture_confirm);
        assertTrue(chooser.isFinishing());
        // The expected upload is the thumbnail file of the picked item.
        String picked = MediaMetadataUtils.getThumbnailPath(MediaMetadataUtils.findItem(first.getItemId(), gallery));
        // Hands the chooser's result back to the settings screen, which then sends the picture to
        // the server.
        Shadows.shadowOf(screen).receiveResult(choose.intent, Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());

        // The picture's bytes reach the server, and the screen shows the picture, cropped square.
        assertTrue(ScreenTestSupport.waitFor(() -> cloud.account().photo != null));
        // The server must hold exactly the bytes of that thumbnail file.
        assertArrayEquals(Files.readAllBytes(Paths.get(picked)), cloud.account().photo);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The shown bitmap is a square whose side is the shorter side of the picked file; for
        // example, a 320 by 240 file gives 240 by 240.
        int side = Math.min(BitmapFactory.decodeFile(picked).getWidth(), BitmapFactory.decodeFile(picked).getHeight());
        assertEquals(side + "x" + side, shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void theSideMenuShowsTheStorageThatTheStorageTabShows() throws Exception {
        // The account holds a picture of 1.5 MB on the server, of its 5 GB.
        cloud.store().addItem(cloud.account(), "beach.jpg", "image/jpeg", new byte[3 * 512 * 1024], 1_600_000_000_000L);
        // The stored item has 3 * 512 * 1024 = 1,572,864 bytes, which is 1.5 after dividing by
        // 1024 twice, the figure expected below.
        cloud.signIn(Store.USER, Store.PASSWORD);

        // The storage tab, as the navigator opens it, shows the server's figures.
        AndroidAccountSettingsScreen settings = Robolectric.buildActivity(AndroidAccountSettingsScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID).putExtra("TABID", 1)).setup().get();
        TextView used = settings.findViewById(R.id.account_settings_storage_size_used);
        // The figures arrive from the server asynchronously and are polled until they are shown.
        assertTrue(ScreenTestSupport.waitFor(() -> "1.5 MB used".equals(used.getText().toString())));
        assertEquals("5 GB", ((TextView) settings.findViewById(R.id.account_settings_storage_size_title)).getText().toString());

        // The side menu of the main screen shows the same figures.
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.HOME_SCREEN_ID)).setup().get();
        // Two seconds of looper time let the main screen finish starting before the drawer is
        // opened.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The home item opens the side menu; settleDrawer then finishes the drawer's motion so its
        // storage row is laid out.
        main.handleMenuItem(android.R.id.home);
        MainScreenTest.settleDrawer(main);
        assertEquals("1.5 MB of 5 GB used", ((TextView) main.findViewById(R.id.account_item_storage_description)).getText().toString());
    }

    /**
     * True once the item shown in the given row has a local thumbnail file, looked up through the
     * gallery table by the row's item id.
     */
    private static boolean hasThumbnail(View shown, Table gallery) {
        MediaBaseThumbnailView item = ScreenTestSupport.findView(shown, MediaBaseThumbnailView.class);
        return ThumbnailsProvider.getLocalThumbnailInfo(MediaMetadataUtils.findItem(item.getItemId(), gallery)).thumbnailPath != null;
    }

    /**
     * A depth-first search of the view tree that clicks each action-bar item with the given id; it
     * does nothing if no item matches.
     */
    private static void tapActionItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tapActionItem(((ViewGroup) view).getChildAt(i), id);
            }
        }
    }
}
