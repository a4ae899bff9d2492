/*
 * Checks two behaviours of the transfer bar. First, with the status and percent texts one pixel
 * wider than the bar, the percent is still drawn starting inside it. Second, a media item given to
 * a bar already attached to an activity hides the bar when the item has no transfer. The first
 * test measures the texts with the resource dimensions for the bar's text size and padding, and
 * records the x position of every drawText call on a capturing canvas. The second test sets up the
 * session, notification center and transfer manager, and releases them in reverse order.
 */
package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;

import app.curation.TransferManager;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.NotificationCenter;

import bd.com.robi.mydrive.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The transfer bar's texts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaTransferProgressViewTest {

    /** Status and percent one pixel too wide share the bar by closing the gap between them. */
    @Test
    public void slightOverflowKeepsThePercentOnTheBar() {
        Application app = RuntimeEnvironment.getApplication();
        int padding = app.getResources().getDimensionPixelSize(R.dimen.mv_p_text_padding_h);
        TextPaint paint = new TextPaint();
        paint.setTextSize(app.getResources().getDimensionPixelSize(R.dimen.mv_p_text_spec));
        // Width the texts need: the status, half a padding as the gap, the percent, and a padding
        // on each side. padding / 2 is integer division, so an odd padding such as 9 gives a gap
        // of 4.
        float needed = paint.measureText("Uploading") + padding / 2 + paint.measureText("50%") + 2 * padding;

        MediaTransferProgressView view = new MediaTransferProgressView(app);
        view.setTransferStatusText("Uploading");
        view.setTransferPercentText("50%");
        // One pixel less than the rounded-up need. For example, a need of 140.3 rounds to 141,
        // giving a width of 140, so the texts just fail to fit with the full gap.
        int width = (int) Math.ceil(needed) - 1;
        view.layout(0, 0, width, 40);
        final Map<String, Float> drawnAt = new HashMap<String, Float>();
        // A canvas that draws nothing and keeps, for each text, the x at which it starts.
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint p) {
                drawnAt.put(text, x);
            }
        });

        // The percent must start inside the bar's width. The map of recorded positions is the
        // failure message, so a failure shows where each text went.
        assertTrue(drawnAt.toString(), drawnAt.get("50%") < width);
    }

    /** An item given to a bar already on screen drives it: with no transfer of the item, the bar hides. */
    @Test
    public void itemSetOnScreenDrivesTheBar() {
        // The session's application, notification center and transfer manager are set up before
        // the view exists. The finally block releases them in reverse order even if an assert
        // fails.
        AppSession.getInstance().setApplication(RuntimeEnvironment.getApplication());
        NotificationCenter.acquire();
        TransferManager.initialize(RuntimeEnvironment.getApplication());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MediaTransferProgressView view = new MediaTransferProgressView(activity);
            activity.setContentView(view);
            // A new item has no transfer, so the bar is expected to be GONE right after the call,
            // with no looper idle in between.
            view.setMediaEntity(new MediaItem());

            assertEquals(View.GONE, view.getVisibility());
        } finally {
            TransferManager.release();
            NotificationCenter.release();
            AppSession.getInstance().setApplication(null);
        }
    }
}
