/*
 * Checks, without ValidSdkKey, that the SDK starts uninitialized and that four entry points throw
 * InvalidSDKKeyException: playing a story, creating a collage, starting the animation editor, and
 * constructing a StoryBuilder. assertRefused runs each one and fails if it returns normally; any
 * other exception propagates and fails the test too. Afterwards no activity may have been started
 * from the host activity.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.altarel.IMP.animation.AnimationEditorOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The stories SDK key stays closed: the app's start leaves the SDK uninitialized, and the story player, collage, animation editor and story creation refuse without opening a screen. */
@RunWith(RobolectricTestRunner.class)
public class RealTimesSdkKeyTest {

    /**
     * A throwing Runnable, so a constructor or start call that declares checked exceptions fits in
     * a lambda.
     */
    private interface Entry {
        void open() throws Exception;
    }

    private static void assertRefused(Entry entry) throws Exception {
        try {
            entry.open();
            fail("opened without a valid SDK key");
        } catch (InvalidSDKKeyException expected) {
        }
    }

    @Test
    public void everyEntryRefusesWithoutAValidKey() throws Exception {
        // Holds only while nothing in this run has set the SDK instance.
        assertFalse(RealTimesSDK.isInitialized());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaItem photo = new MediaItem(MediaType.PHOTO, "a");
        // Two photo items in one mutable list, handed to each entry point.
        List<MediaItem> items = new ArrayList<>(Arrays.asList(photo, new MediaItem(MediaType.PHOTO, "b")));

        assertRefused(() -> new StoryPlayer(activity, (story, sharing, response, error) -> { })
                .playStory(new Story(StoryType.AD_HOC, items, "Movie"), new HashMap<>(), 1));
        assertRefused(() -> new PhotoCollageViewer(activity)
                .createPhotoCollage(items, new HashMap<>(), 2, (result, error) -> { }));
        assertRefused(() -> new AnimationEditor(activity)
                .startAnimationEditor(items, new AnimationEditorOptions(), 3));
        assertRefused(() -> new StoryBuilder(activity));

        // Null means none of the refused calls queued an activity start on the host.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
