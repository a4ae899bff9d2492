package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.ImageButton;

import bd.com.robi.mydrive.R;

import app.db.SourceContext;
import app.media.MediaTypePluginRegistry;

import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;

import java.util.Vector;

/**
 * Shows the music tracks one page each, and plays them with the music player: the audio plugin's
 * screen controller hands the tracks to the player, plays the opened one, and shows the play
 * control; previous and next move through the tracks. What it does not show is left to the collection
 * screen.
 */
public class AndroidOpenTrackScreen extends AndroidOpenCollectionScreen {

    private OpenItemScreenController trackController;
    private ImageButton playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        SourceContext music = Controller.getInstance().getContentStore()
                .getSourceById(extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM", 512));
        AndroidQueryResultProvider query = extras.getParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM");

        playButton = findViewById(R.id.track_play);
        findViewById(R.id.track_previous).setOnClickListener(v -> trackController.moveTo(-1));
        findViewById(R.id.track_next).setOnClickListener(v -> trackController.moveTo(1));

        trackController = MediaTypePluginRegistry.findPlugin("audio").getActionHandler();
        trackController.setSource(music);
        trackController.setController(Controller.getInstance());
        trackController.setLabelManager(query);
        // Without a query (the player's notification) the player keeps the tracks it plays.
        if (query != null) {
            trackController.updatePlayback(query.createCursor(this));
        }
        trackController.setScreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (trackController != null) {
            trackController.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (trackController != null) {
            trackController.onDestroyScreen();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.actopentrack;
    }

    /**
     * The play control: a pause button while the track plays or is being prepared (4 and 5),
     * otherwise a play button.
     */
    @Override
    public void setActionListener(OpenItemListener listener, int buttonIndex) {
        playButton.setImageResource(buttonIndex == 4 || buttonIndex == 5
                ? R.drawable.music_player_pause_button : R.drawable.music_player_play_button);
        playButton.setOnClickListener(v -> listener.onAction());
    }

    /**
     * Shows the track being played: its title, and its page.
     */
    @Override
    public void showItemInfo(String mediaName, Long mediaType, Vector<String> options, Vector<String> values,
                             String guid, String[] suggestedApps, boolean empty) {
        setTitle(mediaName);
        Integer index = trackController.getPlaybackState() != null ? trackController.getPlaybackState().getIndex() : null;
        if (index != null && index >= 0) {
            pager.setCurrentItem(index, false);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_ITEM_SCREEN_ID;
    }
}
