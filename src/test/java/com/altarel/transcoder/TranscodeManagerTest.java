/*
 * Checks that a transcoder's state change stays with the session it was made for. The
 * TranscodeManager singleton creates a first session, and a HelixVideoTranscoder is built for it.
 * A second session is then created, and setting the first transcoder to canceled must not mark the
 * second session canceled. The Robolectric application is handed to AppSession at the start of the
 * test, and tearDown clears it.
 */
package com.altarel.transcoder;

import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.altarel.IMP.ui.application.AppSession;
import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.HelixVideoTranscoder.State;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingEngine;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new transcode replaces the one running; the replaced one's transcoder then reports its end. */
@RunWith(RobolectricTestRunner.class)
public class TranscodeManagerTest {

    @After
    public void tearDown() {
        AppSession.getInstance().setApplication(null);
    }

    @Test
    public void theReplacedTranscoderReportsItsCancelWhileTheNewSessionHasNoTranscoder() {
        Application app = RuntimeEnvironment.getApplication();
        AppSession.getInstance().setApplication(app);
        File in = new File(app.getCacheDir(), "clip.mp4");
        File out = new File(app.getCacheDir(), "clip-sd.mp4");
        TranscodeManager manager = TranscodeManager.getInstance();
        // This engine is not supported here, so the worker makes no transcoder for either session.
        TranscodeManager.TranscodeSession first = manager.createSession(in, out, Profile.STANDARD,
                Format.FORMAT_MP4_NON_PROGRESSIVE, null, TranscodingEngine.BUFFERED_ENCODING, null, -1, null);
        // An anonymous subclass whose doTranscode only reports STATE_TRANSCODING, so no real
        // encoding runs; it is bound to the first session.
        HelixVideoTranscoder running = new HelixVideoTranscoder(in, out, Format.FORMAT_MP4_NON_PROGRESSIVE,
                Profile.STANDARD, first, app) {
            @Override
            State doTranscode() {
                return State.STATE_TRANSCODING;
            }
        };
        TranscodeManager.TranscodeSession second = manager.createSession(in, out, Profile.STANDARD,
                Format.FORMAT_MP4_NON_PROGRESSIVE, null, TranscodingEngine.BUFFERED_ENCODING, null, -1, null);

        // The replaced transcoder reports its end only after the second session exists, which is
        // the order under test.
        running.setState(State.STATE_CANCELED);

        // Only the second session's state is checked; it must not take on the first transcoder's
        // cancel.
        assertNotEquals(State.STATE_CANCELED, second.getState());
    }
}
