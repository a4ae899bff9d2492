/*
 * Drives the photo editor activity under Robolectric with native graphics. The first test shows
 * that without an SDK key the editor finishes at once with a cancelled result, and that
 * MediaItemEditor throws InvalidSDKKeyException before it starts anything. The second test enters
 * a key with ValidSdkKey and lets MediaItemEditor build the editor intent for a Caller activity.
 * It then builds the editor from that intent, applies a filter and a text through the option list,
 * saves, and hands the editor's result back to the Caller to read the written file.
 * ValidSdkKey.leave runs in a finally block so the key does not outlive the test.
 */
package com.altarel.realtimes.photoutils.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.fragments.FiltersFragment;
import com.altarel.IMP.photoeditor.fragments.TextEditorFragment;
import com.altarel.IMP.ui.application.PhotoEditorLauncher;
import com.altarel.realtimes.InvalidSDKKeyException;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemEditor;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.ValidSdkKey;
import com.gallavio.android.activities.ScreenTestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import bd.com.robi.mydrive.R;

/** The photo editor: without a valid stories SDK key it stays closed; behind the key check a photo gets a filter and a text, and the saved photo reaches the caller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class PhotoEditorTest {

    @Test
    public void editorRefusesWithoutAValidKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is built directly rather than through MediaItemEditor, so the activity's own
        // key check is the one tested.
        Intent intent = PhotoEditorLauncher.createEditorIntent(app, "/sdcard/a.jpg", app.getCacheDir(), null, "App");
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, intent).setup().get();

        assertTrue(editor.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(editor);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // Besides RESULT_CANCELED, the result intent carries a resultCode extra of 0; the default
        // of -1 would show the extra was missing.
        assertEquals(0, shadow.getResultIntent().getIntExtra("resultCode", -1));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            MediaItem photo = new MediaItem(MediaType.PHOTO, "a");
            photo.setAssetUri(Uri.fromFile(new File(app.getCacheDir(), "a.jpg")));
            new MediaItemEditor(host).startPhotoEditor(photo, null, 1, app.getCacheDir());
            // Reached only if startPhotoEditor returns normally, which fails the test.
            throw new AssertionError("the editor opened without a key");
        } catch (InvalidSDKKeyException expected) {
        }
        // The exception left no started activity on the host.
        assertEquals(null, Shadows.shadowOf(host).getNextStartedActivity());
    }

    /** The activity that starts the editor, as an app would, keeping what comes back. */
    public static class Caller extends Activity {
        /**
         * Holds the returned data only for request code 7 with RESULT_OK, the request code passed
         * to startPhotoEditor below; any other result sets it to null.
         */
        Intent result;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = requestCode == 7 && resultCode == RESULT_OK ? data : null;
        }
    }

    /**
     * Lays out the option list at a fixed 1080 by 300 pixels so its rows get bounds under
     * Robolectric, then taps the row that shows the given string resource's text.
     */
    private static void tapOption(PhotoEditor editor, int label) throws Exception {
        RecyclerView options = editor.findViewById(R.id.edit_options);
        options.measure(1080, 300);
        options.layout(0, 0, 1080, 300);
        ScreenTestSupport.tap(ScreenTestSupport.findText(options, editor.getString(label)));
    }

    @Test
    public void filteredPhotoWithTextIsSavedForTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File input = new File(app.getCacheDir(), "photo.jpg");
        // A plain 160 by 120 blue image saved as JPEG; its width is checked on the saved file, and
        // its blue is what the red check at pixel (5,5) is measured against.
        Bitmap source = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(input)) {
            source.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Storage permissions are granted first so the editor can read the input and write its
        // output.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ValidSdkKey.enter(app);
        try {
            Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
            MediaItem photo = new MediaItem(MediaType.PHOTO, "photo");
            photo.setAssetUri(Uri.parse("file://localhost" + input.getPath()));
            File saved = new File(app.getCacheDir(), "edited");
            // The output directory must exist; the saved file is later expected to lie directly in
            // it.
            saved.mkdirs();
            new MediaItemEditor(caller).startPhotoEditor(photo, null, 7, saved);
            // Robolectric only records the launch, so the editor is built by hand from the
            // recorded intent.
            ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).getNextStartedActivityForResult();
            PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, started.intent).setup().get();
            // The bitmap is loaded asynchronously; waitFor polls until it is set.
            assertTrue(ScreenTestSupport.waitFor(() -> editor.getBitmap() != null));

            tapOption(editor, R.string.rt_photo_editor_filters);
            FiltersFragment filters = ScreenTestSupport.findFragment(editor, FiltersFragment.class);
            RecyclerView list = filters.getView().findViewById(R.id.recyclerView);
            assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter() != null));
            list.measure(1080, 300);
            list.layout(0, 0, 1080, 300);
            // Taps the second filter row, at index 1; the red check after confirming depends on
            // this row's filter.
            ScreenTestSupport.tap(list.getChildAt(1));
            // Kept so the wait below can tell by reference that the confirm step replaced the
            // bitmap.
            Bitmap before = editor.getBitmap();
            ScreenTestSupport.tap(filters.getView().findViewById(R.id.confirm_button));
            assertTrue(ScreenTestSupport.waitFor(() -> editor.getBitmap() != before));
            // sepia turns the blue photo brown
            assertTrue(Color.red(editor.getBitmap().getPixel(5, 5)) > 100);

            tapOption(editor, R.string.editor_text_tools);
            TextEditorFragment text = ScreenTestSupport.findFragment(editor, TextEditorFragment.class);
            ScreenTestSupport.findView(text.getView(), EditText.class).setText("Hello");
            Bitmap filtered = editor.getBitmap();
            // A separate copy of the filtered pixels, so sameAs below compares against the pixels
            // as they were before the text, even if the editor drew into the filtered bitmap
            // itself.
            Bitmap filteredCopy = filtered.copy(Bitmap.Config.ARGB_8888, false);
            ScreenTestSupport.tap(text.getView().findViewById(R.id.confirm_button));
            assertTrue(ScreenTestSupport.waitFor(() -> editor.getBitmap() != filtered));
            assertFalse(editor.getBitmap().sameAs(filteredCopy));

            ScreenTestSupport.tap(editor.findViewById(R.id.save_photo_button));
            ShadowActivity shadow = Shadows.shadowOf(editor);
            assertTrue(ScreenTestSupport.waitFor(() -> shadow.getResultIntent() != null));
            // Robolectric does not deliver the result by itself; passing the started intent routes
            // it to Caller.onActivityResult with request code 7.
            Shadows.shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
            // The result extra holds the path of the written file.
            File written = new File(caller.result.getStringExtra(PhotoEditor.RESULT_EDIT_PHOTO));
            assertEquals(saved, written.getParentFile());
            Bitmap image = BitmapFactory.decodeFile(written.getPath());
            // The saved photo keeps the input's width of 160 pixels.
            assertEquals(160, image.getWidth());
            assertTrue(Color.red(image.getPixel(5, 5)) > 100);
        } finally {
            ValidSdkKey.leave();
        }
    }
}
