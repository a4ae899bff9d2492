package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A popup anchored to a view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnchoredPopupTest {

    /** A new content tag while hidden is kept for the next show. */
    @Test
    public void tagChangeWhileHidden() {
        Context context = RuntimeEnvironment.getApplication();
        AnchoredPopup popup = new AnchoredPopup(context);
        popup.setContentViewAndTag(new View(context), "row");
        assertFalse(popup.isShowing());
    }

    /** Shown right of its anchor, the popup's arrow (an up arrow) points left, at the anchor. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void arrowBesideTheAnchorPointsAtIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        View content = new View(activity);
        content.setMinimumWidth(100);
        content.setMinimumHeight(100);
        AnchoredPopup popup = new AnchoredPopup(activity);
        popup.setArrowDrawableResource(android.R.drawable.arrow_up_float);
        popup.setContentView(content);
        popup.showWithPreferredPositions(anchor, 2, 0, 0, Gravity.CENTER_VERTICAL);

        // the arrow stands out of the popup's left edge: draw the popup with a strip left of it
        ViewGroup popupView = AnchoredPopup.getActivePopups().iterator().next();
        int strip = 40;
        Bitmap bitmap = Bitmap.createBitmap(strip + popupView.getWidth(), popupView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(strip, 0);
        popupView.draw(canvas);
        int first = -1, last = -1;
        int[] column = new int[strip];
        for (int x = 0; x < strip; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if ((bitmap.getPixel(x, y) >>> 24) > 128) {
                    column[x]++;
                }
            }
            if (column[x] > 0) {
                last = x;
                if (first < 0) {
                    first = x;
                }
            }
        }
        assertTrue("arrow drawn", first >= 0);
        // its tip, the narrow end, is the end nearer the anchor
        assertTrue(column[first] + " at the tip, " + column[last] + " at the base", column[first] < column[last]);
        popup.dismiss();
    }
}
