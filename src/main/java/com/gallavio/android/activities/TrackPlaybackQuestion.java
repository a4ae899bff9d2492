package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.os.Bundle;

import app.db.SourceContext;
import app.messages.MessageResolver;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;

/**
 * Asked when the music player reaches tracks that are only in the cloud while the bandwidth
 * saver is on: play only the tracks on the device, or also stream the others. The player waits
 * for the answer and then goes on.
 */
public class TrackPlaybackQuestion extends ScreenBasicFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MessageResolver strings = Controller.getInstance().getCoreServices();
        new AlertDialog.Builder(this)
                .setTitle(strings.lookup("track_playback_question_title"))
                .setMessage(strings.lookup("track_playback_question_message"))
                .setPositiveButton(strings.lookup("track_playback_question_stream"),
                        (dialog, which) -> answer(Playback.PlaybackMode.LOCAL_AND_REMOTE))
                .setNegativeButton(strings.lookup("track_playback_question_local_only"),
                        (dialog, which) -> answer(Playback.PlaybackMode.LOCAL_ONLY))
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /**
     * Tells the music player which tracks to play.
     */
    private void answer(Playback.PlaybackMode mode) {
        SourceContext music = Controller.getInstance().getContentStore().getSourceById(512);
        ItemPlayer player = music != null ? music.getPlayer() : null;
        if (player != null && player.getPlayback() != null) {
            player.getPlayback().setMode(mode);
        }
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID;
    }
}
