/*
 * Checks that a zoomable image view removed from its parent and added back still responds to
 * toggleZoom. After the main looper has run for a second, its scale listener must report a scale
 * two and a half times the scale that fits the image.
 */
package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The crop screen's zoomable image. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZoomImageViewTest {

    /** A view taken off the screen and shown again still zooms on a double tap. */
    @Test
    public void zoomsAfterBeingShownAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        ZoomImageView view = new ZoomImageView(activity);
        // An 80 by 60 bitmap in an 800 by 300 view, so height limits the fit: 300 / 60 = 5 is less
        // than 800 / 80 = 10, leaving padding aside.
        view.setImageBitmap(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
        parent.addView(view);
        // Removed and added again before layout, so the zoom runs on a view that has already been
        // detached once.
        parent.removeView(view);
        parent.addView(view);
        view.layout(0, 0, 800, 300);

        float[] scale = new float[1];
        ZoomImageView.OnImageScaleChangeListener listener = (oldScale, newScale) -> scale[0] = newScale;
        view.setOnImageScaleChangeListener(listener);
        // Toggles at the view's centre. Idling the main looper for a second lets an animated zoom
        // reach its final scale.
        view.toggleZoom(400, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The fitted scale is the usable height over the bitmap height. With no padding this is
        // 300 / 60 = 5, so the expected zoomed scale is 12.5.
        float fitted = (300 - view.getPaddingTop() - view.getPaddingBottom()) / 60f;
        assertEquals(2.5f * fitted, scale[0], 1e-3f);
    }
}
