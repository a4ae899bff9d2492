/*
 * Adapts an Activity to StoryHost. The activity serves as both the Context and the Activity, and
 * players are built directly on it with the given completion handler.
 */
package app.story;

import android.app.Activity;
import android.content.Context;

import com.altarel.realtimes.StoryPlayer;

public class ActivityStoryHost implements StoryHost {
    private final Activity activity;

    public ActivityStoryHost(Activity activity) {
        this.activity = activity;
    }

    @Override
    public StoryPlayer createPlayer(StoryPlayer.PlaybackCompletionHandler playbackCompletionHandler) {
        return new StoryPlayer(activity, playbackCompletionHandler);
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
