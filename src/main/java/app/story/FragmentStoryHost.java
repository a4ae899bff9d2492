/*
 * Adapts a Fragment to StoryHost. Players are built on the fragment itself, while the Context and
 * Activity are read from it on each call and are null while the fragment is not attached.
 */
package app.story;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.altarel.realtimes.StoryPlayer;

public class FragmentStoryHost implements StoryHost {
    private final Fragment fragment;

    public FragmentStoryHost(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public StoryPlayer createPlayer(StoryPlayer.PlaybackCompletionHandler playbackCompletionHandler) {
        return new StoryPlayer(fragment, playbackCompletionHandler);
    }

    @Override
    public Context getContext() {
        return fragment.getContext();
    }

    @Override
    public Activity getActivity() {
        return fragment.getActivity();
    }
}
