package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets the user pick a song of the device as a story's music. The result comes back to the story
 * editor activity under MUSIC_PICKER_REQUEST_CODE and is posted as the music picker notification.
 */
public final class StoryAudioOptionsController {

    public static final int MUSIC_PICKER_REQUEST_CODE = 301;

    private StoryAudioOptionsController() {
    }

    static void pickLocalMusic(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, null), MUSIC_PICKER_REQUEST_CODE);
    }
}
