/*
 * Supplies story playback with an Activity, a Context and StoryPlayer instances from whichever
 * screen hosts it.
 */
package app.story;

import android.app.Activity;
import android.content.Context;

import com.altarel.realtimes.StoryPlayer;

public interface StoryHost {
    Activity getActivity();

    StoryPlayer createPlayer(StoryPlayer.PlaybackCompletionHandler playbackCompletionHandler);

    Context getContext();
}
