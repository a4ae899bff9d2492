/*
 * Builds a composition from two photo cuts and a music AudioSegment for a song whose Robolectric
 * metadata reports a duration of "0". The test expects the narration track to end up with exactly
 * one section. The build runs in a FutureTask on its own daemon thread, and the test waits at most
 * 20 seconds. A build that never ends therefore fails with a TimeoutException instead of hanging
 * the run, and the daemon flag keeps its thread from holding the JVM open.
 */
package com.altarel.IMP.realtimes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** A story of two photos set to a song whose file reports a length of zero. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompositionBuilderTest {

    @Test
    public void aSongOfLengthZeroGetsOneSection() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the duration under the same path that the song's asset URL names below.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.m4a", MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        MediaItem song = new MediaItem();
        song.setAssetURL(new URL("file://localhost/sdcard/song.m4a"));

        // built on a thread of its own, so that a build that never ends fails the test
        FutureTask<Composition> build = new FutureTask<>(() -> new CompositionBuilder(HelixVideoTranscoder.Profile.STANDARD, RealTimesFilter.ORIGINAL).build(
                Arrays.asList(SegmentInstruction.cut(new PhotoSegment(new URL("file://localhost/sdcard/a.jpg"), 800, 600, 4000)),
                        SegmentInstruction.cut(new PhotoSegment(new URL("file://localhost/sdcard/b.jpg"), 800, 600, 4000))),
                null, -1, new AudioSegment(song, 0, 0, 0), Theme.AudioAssetType.ASSET_TYPE_MUSIC, activity));
        Thread builder = new Thread(build);
        builder.setDaemon(true);
        // A daemon thread, so a build still running after the timeout does not keep the test JVM
        // alive.
        builder.start();

        // get throws TimeoutException after 20 seconds, and rethrows as ExecutionException
        // anything the build throws.
        assertEquals(1, build.get(20, TimeUnit.SECONDS).getNarrationTrack().getSections().size());
    }
}
