/*
 * Checks the story editor's controls in recording mode while playback is running. It sends one
 * progress update that has a position but a duration of zero. The test expects the recording
 * position text to show that position, formatted by IMPUtil.formatDuration.
 */
package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.altarel.util.IMPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import bd.com.robi.mydrive.R;

/** The story editor's controls while a narration is recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoryEditorControlsViewTest {

    @Test
    public void aRecordingProgressWithoutADurationYetShowsThePosition() {
        // A Robolectric activity provides the context that the controls view is inflated in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StoryEditorControlsView controls = new StoryEditorControlsView(activity);
        controls.setRecordingMode();
        controls.setPlaybackState(StoryEditor.PlaybackState.PLAYING);
        // A duration of zero stands for a recording whose length is not known yet.
        controls.onPlaybackProgressUpdate(5000, 0);
        TextView position = controls.findViewById(R.id.recording_position_text_view);
        // The expected text comes from the same formatter, so only the value shown is checked, not
        // its format.
        assertEquals(IMPUtil.formatDuration(5000), position.getText().toString());
    }
}
