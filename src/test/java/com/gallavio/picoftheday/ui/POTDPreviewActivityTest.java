/*
 * Before and after each test it removes the stored picture of the day and clears FileProvider's
 * static root cache, because both outlive a single test's application. The helper serves a 64 by
 * 48 red JPEG through the shadow content resolver at media id 7, stores a local picture of the day
 * pointing at that id, asks the UI state to show the preview screen, and builds the activity from
 * the intent that was started. Asynchronous results are polled up to 100 times, each time sleeping
 * 50 ms and running the main looper.
 */
package com.gallavio.picoftheday.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import app.di.ServiceFactory;
import bd.com.robi.mydrive.R;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;
import com.gallavio.picoftheday.MergedProvider;
import com.gallavio.picoftheday.POTDEffect;
import com.gallavio.picoftheday.PicOfTheDay;
import com.gallavio.picoftheday.StoredPicture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The local picture of the day: the preview draws the device picture with its effect, marks it seen, shares it, and discards it on confirmation. */
@RunWith(RobolectricTestRunner.class)
public class POTDPreviewActivityTest {

    /**
     * The stored picture is removed; the file provider forgets the folders of an earlier test's
     * application.
     */
    @Before
    @After
    public void forgetEarlierPictures() throws ReflectiveOperationException {
        // The controller is created once per test run, so its preferences would otherwise still
        // hold a picture stored by another test.
        StoredPicture.remove();
        // sCache is FileProvider's private static map from authority to path strategy; an entry
        // built for an earlier application would point at that application's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Stores a local picture of the day whose device picture the media store serves, and opens its preview as the gallery card does. */
    private static POTDPreviewActivity openStoredPicture(Application app) {
        // 64 by 48 gives a 4:3 picture, which the size check after loading relies on: 4 × 48 = 3 ×
        // 64 = 192.
        Bitmap original = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        original.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The same id 7 that the stored picture's MergedProvider carries, so the preview reads
        // these bytes.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7);
        Shadows.shadowOf(app.getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        ServiceFactory.createPicOfTheDayRepository().mergeAndStore(new PicOfTheDay("beach_1.jpg",
                new MergedProvider(7L, null), POTDEffect.THE_ONLY_FILTER_WE_LIKE.name(),
                System.currentTimeMillis(), 1_600_000_000_000L, false, false, null));

        // as the gallery card of a local picture of the day opens it
        Controller.getInstance().getUiState().showScreen(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID);
        // The screen request results in a started intent, which is used to build the activity the
        // way the app would launch it.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(POTDPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheFilteredDevicePictureAndSharesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        POTDPreviewActivity screen = openStoredPicture(app);
        GallavioSubsamplingScaleImageView image = screen.findViewById(R.id.openitem_image);
        // Loading is asynchronous, so this polls with sleeps and main-looper runs, for about five
        // seconds at most.
        for (int i = 0; i < 100 && !image.hasImage(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(image.hasImage());
        // Compares the decoded source size in cross-multiplied form, which avoids integer
        // division.
        assertEquals(4 * image.getSHeight(), 3 * image.getSWidth());
        PicOfTheDay stored = ServiceFactory.createPicOfTheDayRepository().getStoredPicOfTheDay().blockingGet();
        // Opening the preview marks the stored picture as displayed.
        assertTrue(stored.getDisplayed());

        // True means the activity handled the share item itself.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_pic_of_the_day_share)));
        Intent share = null;
        // The share intent starts only after asynchronous work, so the next started activity is
        // polled until one appears.
        for (int i = 0; i < 100 && share == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            share = Shadows.shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT extra.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // Sharing writes the picture to the cache folder under its stored name, and the file must
        // not be empty.
        assertTrue(new File(app.getCacheDir(), "beach_1.jpg").length() > 0);
    }

    @Test
    public void discardingAfterConfirmationClosesThePreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        POTDPreviewActivity screen = openStoredPicture(app);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_pic_of_the_day_discard)));
        // Runs the main looper so the confirmation dialog is shown before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Discarding completes asynchronously, so this waits until the activity is finishing.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(screen.isFinishing());
        // The stored picture remains in the repository but is flagged as discarded.
        assertTrue(ServiceFactory.createPicOfTheDayRepository().getStoredPicOfTheDay().blockingGet().getDiscarded());
    }
}
