package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;

import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.ui.application.AnimationEditorActivity;
import com.gallavio.android.activities.ScreenTestSupport;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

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

/** An animation behind the stories SDK key check: two photos open in the animation editor, and its save writes a GIF that reaches the caller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class AnimationEditorTest {

    @Test
    public void twoPhotosMakeASavedGif() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getCacheDir();
        ValidSdkKey.enter(app);
        try {
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            new AnimationEditor(caller).startAnimationEditor(Arrays.asList(
                    PhotoCollageViewerTest.photo(dir, "red.jpg", Color.RED),
                    PhotoCollageViewerTest.photo(dir, "blue.jpg", Color.BLUE)), new AnimationEditorOptions(), 9);
            ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).getNextStartedActivityForResult();
            AnimationEditorActivity editor = Robolectric.buildActivity(AnimationEditorActivity.class, started.intent).setup().get();
            ScreenTestSupport.tap(editor.findViewById(R.id.save_animation_button));
            ShadowActivity shadow = Shadows.shadowOf(editor);
            assertTrue(ScreenTestSupport.waitFor(() -> shadow.getResultIntent() != null));

            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            File gif = new File(shadow.getResultIntent().getStringExtra(AnimationEditorActivity.RESULT_ANIMATION));
            assertEquals(caller.getCacheDir(), gif.getParentFile());
            // a GIF of the two photos, one frame each
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
                reader.setInput(in);
                assertEquals(2, reader.getNumImages(true));
                java.awt.image.BufferedImage first = reader.read(0), second = reader.read(1);
                int red = first.getRGB(first.getWidth() / 2, first.getHeight() / 2);
                int blue = second.getRGB(second.getWidth() / 2, second.getHeight() / 2);
                assertTrue(Color.red(red) > 200 && Color.blue(red) < 50);
                assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 50);
            }
        } finally {
            ValidSdkKey.leave();
        }
    }
}
