/*
 * Shows one of three playback indicators in a list row: a still non-playing image, a "preparing"
 * frame with a spinning image, or an animated playing image, by toggling the visibility of views
 * found by tag inside the given view. Each callback posts its work to the activity's UI thread and
 * rebinds the views first, so it can be called from any thread and acts on the view's current
 * children. onStart shows the preparing frame, onDestroy shows the playing image and starts its
 * animation, and onStop returns to the non-playing image.
 */
package com.gallavio.android.music;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.ui.view.ListStateView;

public class PlaybackStateView implements ListStateView {

    private ImageView nonPlayingImage;
    private FrameLayout preparingFrame;
    private ImageView preparingImage;
    private ImageView preparingBackground;
    private ImageView playingImage;
    private final Activity activity;
    private final View view;

    public PlaybackStateView(Activity activity,
                             View view) {
        this.activity = activity;
        this.view = view;
    }

    private View findView(String tag) {
        return view.findViewWithTag(tag);
    }

    /**
     * Both main images must be present, since nonPlayingImage's background is read and copied onto
     * playingImage unconditionally; the preparing background is optional and only gets the shared
     * background when found.
     */
    private void bindViews() {
        nonPlayingImage = (ImageView) findView("imageViewForNonPlaying");
        playingImage = (ImageView) findView("imageViewForPlaying");

        // Sets the same background on both.
        playingImage.setBackgroundDrawable(nonPlayingImage.getBackground());

        preparingFrame = (FrameLayout) findView("frameLayoutForPreparing");
        preparingImage = (ImageView) findView("imageViewForPreparing");
        preparingBackground = (ImageView) findView("imageViewBackgroundForPreparing");

        if (preparingBackground != null) {
            // Sets the same background to the background
            preparingBackground.setBackgroundDrawable(nonPlayingImage.getBackground());
        }
    }

    @Override
    public void onStop() {
        // Back to the idle look: only the non-playing image stays visible.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                bindViews();
                playingImage.setVisibility(View.INVISIBLE);
                preparingFrame.setVisibility(View.INVISIBLE);
                nonPlayingImage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                bindViews();
                preparingFrame.setVisibility(View.INVISIBLE);
                nonPlayingImage.setVisibility(View.INVISIBLE);
                playingImage.setVisibility(View.VISIBLE);
                // The playing image's drawable must be an AnimationDrawable; a null drawable just
                // skips starting, another drawable type throws ClassCastException.
                AnimationDrawable animationDrawable = (AnimationDrawable) playingImage.getDrawable();
                if (animationDrawable != null) {
                    animationDrawable.start();
                }
            }
        });
    }

    @Override
    public void onStart() {
        activity.runOnUiThread( new Runnable() {
            public void run() {
                bindViews();

                nonPlayingImage.setVisibility(View.INVISIBLE);
                playingImage.setVisibility(View.INVISIBLE);
                preparingFrame.setVisibility(View.VISIBLE);

                // The spinning animation is loaded again on each call and attached to the
                // preparing image.
                Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.spinning);
                preparingImage.setAnimation(animation);
            }
        });
    }
}
