/*
 * Plays a pass-through audio track whose only section comes from a video clip. The player is
 * prepared and started, then given a time of 1000 that falls before the section's sound begins.
 * The test expects the player not to be playing at that point.
 */
package com.altarel.IMP.realtimes.engine;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.util.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A story's pass-through audio: a video's sound that starts after the beginning of the story. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPlayerTest {

    @Test
    public void startsWhenTheTrackHasNoSoundAtTheStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioTrack track = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
        track.addSection(new AudioTrackSection(new URL("file://localhost/sdcard/clip.mp4"), 0, 4000, 5000, 9000,
                AudioTrackSection.AudioEffect.Xfaded, 500));
        // The pass-through type is used for a video's own sound within a story, played at a volume
        // of 1.0.
        AudioPlayer player = new AudioPlayer(track, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f);

        player.prepare();
        player.start();
        player.onTime(1000);

        // start has been called, but with no sound due at this time the player should not be
        // playing.
        assertFalse(player.isPlaying());
    }
}
