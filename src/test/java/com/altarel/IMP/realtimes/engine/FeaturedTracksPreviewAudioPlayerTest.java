/*
 * Asks the preview player to play a file that does not exist. The test expects waitUntilStopped to
 * report that the player stopped within its 5000 wait.
 */
package com.altarel.IMP.realtimes.engine;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The featured tracks screen previews a track only while the player is stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeaturedTracksPreviewAudioPlayerTest {

    @Test
    public void aTrackThatCannotBeReadLeavesThePlayerStopped() {
        FeaturedTracksPreviewAudioPlayer player = new FeaturedTracksPreviewAudioPlayer(null);

        player.play2("file:///sdcard/missing.mp3", null);

        // waitUntilStopped returns true once the player has stopped within the wait, and false if
        // it has not.
        assertTrue(player.waitUntilStopped(5000));
    }
}
