package com.altarel.realtimes.photoutils.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.altarel.IMP.ui.application.PhotoEditorLauncher;
import com.altarel.realtimes.InvalidSDKKeyException;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemEditor;
import com.altarel.realtimes.MediaType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The photo editor stays closed without a valid stories SDK key: the editor screen cancels, and the SDK's entry refuses. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {

    @Test
    public void editorRefusesWithoutAValidKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = PhotoEditorLauncher.createEditorIntent(app, "/sdcard/a.jpg", app.getCacheDir(), null, "App");
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, intent).setup().get();

        assertTrue(editor.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(editor);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals(0, shadow.getResultIntent().getIntExtra("resultCode", -1));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            MediaItem photo = new MediaItem(MediaType.PHOTO, "a");
            photo.setAssetUri(Uri.fromFile(new File(app.getCacheDir(), "a.jpg")));
            new MediaItemEditor(host).startPhotoEditor(photo, null, 1, app.getCacheDir());
            throw new AssertionError("the editor opened without a key");
        } catch (InvalidSDKKeyException expected) {
        }
        assertEquals(null, Shadows.shadowOf(host).getNextStartedActivity());
    }
}
