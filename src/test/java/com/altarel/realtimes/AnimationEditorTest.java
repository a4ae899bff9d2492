/*
 * Drives the animation editor end to end under Robolectric with native graphics. Each test runs
 * behind the validated SDK state set by ValidSdkKey.enter, which leave undoes in a finally block.
 * startOnTwoPhotos asks AnimationEditor to start from a caller activity with a red and a blue
 * photo, then takes the intent the caller tried to start for a result; each test launches
 * AnimationEditorActivity with that intent. One test saves, then reads the GIF back with the JDK's
 * ImageIO to check its two frames. The other switches to the filters tab, cycles the activity
 * through the background, taps a filter, and counts the log lines that mark a finished GIF
 * encoding.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.animation.AnimationEditorViewModel;
import com.altarel.IMP.animation.fragments.FiltersFragment;
import com.altarel.IMP.ui.application.AnimationEditorActivity;
import com.altarel.util.RtLogger;
import com.gallavio.android.activities.ScreenTestSupport;
import com.google.android.material.bottomnavigation.BottomNavigationView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import bd.com.robi.mydrive.R;

/** An animation behind the stories SDK key check: two photos open in the animation editor, and its save writes a GIF that reaches the caller; a filter tapped on the filters tab builds the animation once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class AnimationEditorTest {

    /** Starts the animation editor on a red and a blue photo, as a caller does: the editor's intent. */
    private static Intent startOnTwoPhotos(Activity caller) throws Exception {
        // The photos go in the caller's cache directory, and the save test later expects the GIF
        // in that same directory.
        File dir = caller.getCacheDir();
        // Robolectric only records the start on the caller, so nothing is launched here; the
        // intent is read back from the caller's shadow.
        new AnimationEditor(caller).startAnimationEditor(Arrays.asList(
                PhotoCollageViewerTest.photo(dir, "red.jpg", Color.RED),
                PhotoCollageViewerTest.photo(dir, "blue.jpg", Color.BLUE)), new AnimationEditorOptions(), 9);
        return Shadows.shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    @Test
    public void twoPhotosMakeASavedGif() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ValidSdkKey.enter(app);
        try {
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            // setup runs create, start and resume, so the editor's views exist before the save
            // button is tapped.
            AnimationEditorActivity editor = Robolectric.buildActivity(AnimationEditorActivity.class, startOnTwoPhotos(caller)).setup().get();
            ScreenTestSupport.tap(editor.findViewById(R.id.save_animation_button));
            ShadowActivity shadow = Shadows.shadowOf(editor);
            // The result intent need not be set when tap returns, so the test waits for it before
            // reading the result code and extras.
            assertTrue(ScreenTestSupport.waitFor(() -> shadow.getResultIntent() != null));

            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            // The result names the GIF by a file path string under RESULT_ANIMATION.
            File gif = new File(shadow.getResultIntent().getStringExtra(AnimationEditorActivity.RESULT_ANIMATION));
            assertEquals(caller.getCacheDir(), gif.getParentFile());
            // a GIF of the two photos, one frame each
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            // getNumImages(true) lets the reader scan the whole stream to count the frames, which
            // a GIF header alone does not state.
            try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
                reader.setInput(in);
                assertEquals(2, reader.getNumImages(true));
                java.awt.image.BufferedImage first = reader.read(0), second = reader.read(1);
                // Samples the centre pixel of each frame, away from the edges. The bounds of 200
                // and 50 allow for JPEG and GIF palette loss, and the order requires the red photo
                // to be the first frame.
                int red = first.getRGB(first.getWidth() / 2, first.getHeight() / 2);
                int blue = second.getRGB(second.getWidth() / 2, second.getHeight() / 2);
                assertTrue(Color.red(red) > 200 && Color.blue(red) < 50);
                assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 50);
            }
        } finally {
            ValidSdkKey.leave();
        }
    }

    /** Back from the background, the filters tab builds the animation once for a tapped filter. */
    @Test
    public void filterTappedAfterComingBackRebuildsTheAnimationOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ValidSdkKey.enter(app);
        // The encoder's DEBUG lines are needed to count builds; the finally block sets the channel
        // back to ERROR.
        RtLogger.setChannelLevel("RtAnimationEditor", RtLogger.DEBUG);
        try {
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            ActivityController<AnimationEditorActivity> controller = Robolectric.buildActivity(AnimationEditorActivity.class,
                    startOnTwoPhotos(caller)).setup();
            AnimationEditorActivity editor = controller.get();
            // The view model obtained from the editor activity; its busy value turning false marks
            // the end of a build for the waits below.
            AnimationEditorViewModel model = new ViewModelProvider(editor).get(AnimationEditorViewModel.class);
            ((BottomNavigationView) editor.findViewById(R.id.animation_bottom_navigation)).setSelectedItemId(R.id.filtersFragment);
            assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findFragment(editor, FiltersFragment.class) != null
                    && !model.getBusy().getValue()));
            // sent to the background and back
            controller.pause().stop().restart().resume();
            // Looks up the filters fragment again after the lifecycle cycle, then waits for its
            // list to get an adapter and for any build to finish.
            RecyclerView list = ScreenTestSupport.findFragment(editor, FiltersFragment.class).getView().findViewById(R.id.recyclerView);
            assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter() != null && !model.getBusy().getValue()));
            // Measured and laid out by hand at 1080 by 300, so the list has child cells the test
            // can tap.
            list.measure(1080, 300);
            list.layout(0, 0, 1080, 300);
            // Clears the captured log, so only encodings that follow the tap are counted.
            ShadowLog.clear();

            // Taps the list's second child, one filter cell.
            ScreenTestSupport.tap(list.getChildAt(1));
            assertTrue(ScreenTestSupport.waitFor(() -> model.getFilterPreview().getValue() != null));
            // Counts lines on the editor's log channel that start with the finished-encoding
            // message. Exactly one means the tap built the animation once after the return from
            // the background.
            long rebuilds = ShadowLog.getLogsForTag("RtAnimationEditor").stream()
                    .filter(log -> log.msg.startsWith("Encoding GIF finished")).count();
            assertEquals(1, rebuilds);
        } finally {
            RtLogger.setChannelLevel("RtAnimationEditor", RtLogger.ERROR);
            ValidSdkKey.leave();
        }
    }
}
