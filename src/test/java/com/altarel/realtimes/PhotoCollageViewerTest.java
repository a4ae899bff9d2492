/*
 * Runs the collage flow end to end. photo writes a solid-colour JPEG and wraps it as a media item,
 * and AnimationEditorTest reuses it. The test grants storage permissions, points the data
 * partition at the app's data directory, and enters the validated SDK state. It then asks
 * PhotoCollageViewer for a collage with a callback, launches PhotoCollageActivity from the intent
 * the caller tried to start, taps save in the collage dialog, and feeds the activity's result back
 * through the viewer's onActivityResult. The callback must receive one item, saved in the chosen
 * directory, whose image shows the two colours stacked.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.gallavio.android.activities.ScreenTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import bd.com.robi.mydrive.R;

/** A collage behind the stories SDK key check: two photos open in the collage editor, and its save writes one picture that reaches the caller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class PhotoCollageViewerTest {

    /**
     * Package-private so AnimationEditorTest can build its photos the same way.
     */
    static MediaItem photo(File dir, String name, int color) throws Exception {
        File file = new File(dir, name);
        // 120 by 90 pixels filled with one colour, so any inner pixel of a frame or collage cell
        // shows that colour.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95; the solid colours stay well inside the 200 and 50 bounds the
            // tests check.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        MediaItem item = new MediaItem(MediaType.PHOTO, name);
        // A file URI with localhost as its host, whose path is the file's path.
        item.setAssetUri(Uri.parse("file://localhost" + file.getPath()));
        // The creation date is taken from the file's last-modified time.
        item.setCreationDate(new java.util.Date(file.lastModified()));
        return item;
    }

    @Test
    public void twoPhotosMakeASavedCollage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application, so storage permission checks pass without a prompt.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<MediaItem> photos = new ArrayList<>();
        photos.add(photo(app.getCacheDir(), "red.jpg", Color.RED));
        photos.add(photo(app.getCacheDir(), "blue.jpg", Color.BLUE));
        // The directory the collage should be written to, passed in the options map. The test
        // later requires the saved file's parent to be exactly this directory.
        File saved = new File(app.getCacheDir(), "collages");
        Map<String, Object> options = new HashMap<>();
        options.put(PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY, saved);
        // Swaps the data partition for the app's data directory, which leave restores afterwards.
        ValidSdkKey.freeStorage(app);
        ValidSdkKey.enter(app);
        try {
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            PhotoCollageViewer viewer = new PhotoCollageViewer(caller);
            List<List<MediaItem>> results = new ArrayList<>();
            // The request code 8 is passed again to onActivityResult below. The callback fails the
            // test on any error and otherwise keeps the returned items.
            viewer.createPhotoCollage(photos, options, 8, (items, error) -> {
                assertNull(error);
                results.add(items);
            });
            ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).getNextStartedActivityForResult();
            PhotoCollageActivity editor = Robolectric.buildActivity(PhotoCollageActivity.class, started.intent).setup().get();
            // The collage editor shows as a dialog, so the test waits for it before looking up its
            // save button.
            assertTrue(ScreenTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
            Dialog collageEditor = ShadowDialog.getLatestDialog();
            ScreenTestSupport.tap(collageEditor.findViewById(R.id.save_button));
            ShadowActivity shadow = Shadows.shadowOf(editor);
            assertTrue(ScreenTestSupport.waitFor(() -> shadow.getResultIntent() != null));
            // The editor's result is not delivered to the caller automatically, so it is passed to
            // the viewer by hand; this call leads to the callback that fills results.
            viewer.onActivityResult(8, shadow.getResultCode(), shadow.getResultIntent());

            // One collage item comes back for the two photos.
            assertEquals(1, results.get(0).size());
            File collage = new File(results.get(0).get(0).getAssetUri().getPath());
            assertEquals(saved, collage.getParentFile());
            Bitmap image = BitmapFactory.decodeFile(collage.getPath());
            // the two photos, one above the other
            int top = image.getPixel(image.getWidth() / 2, image.getHeight() / 4);
            int bottom = image.getPixel(image.getWidth() / 2, image.getHeight() * 3 / 4);
            // Samples the middle column at a quarter and three quarters of the height. Either
            // stacking order passes: red above blue, or blue above red.
            assertTrue(Color.red(top) > 200 && Color.blue(bottom) > 200 || Color.blue(top) > 200 && Color.red(bottom) > 200);
        } finally {
            ValidSdkKey.leave();
        }
    }
}
