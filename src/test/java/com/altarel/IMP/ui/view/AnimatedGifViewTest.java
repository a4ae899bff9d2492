package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import bd.com.robi.mydrive.R;

/** A view that plays a GIF. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnimatedGifViewTest {

    /** A GIF set once the view is on screen asks for a new layout, which sizes the view to it. */
    @Test
    public void gifSetOnScreenLaysOutAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnimatedGifView view = new AnimatedGifView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isLayoutRequested());

        view.setMovieGifResource(R.drawable.audio_bars_2);
        assertTrue(view.isLayoutRequested());
    }
}
