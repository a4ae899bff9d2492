/*
 * Renders a sticker overlay whose image path points at a file that was never written. The renderer
 * draws onto a blank 10 by 10 bitmap. The test passes when draw returns without throwing and the
 * bitmap's centre pixel stays fully transparent.
 */
package com.altarel.IMP.activity.photocollageeditor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.altarel.realtimes.Sticker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A collage sticker whose file is gone (a downloaded sticker after the cache was cleared) draws nothing instead of stopping the collage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerOverlayRendererTest {

    @Test
    public void aStickerWhoseFileIsGoneDrawsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is written at this path, so the sticker names a file that does not exist.
        Sticker sticker = new Sticker(1, "heart", "downloaded", new File(app.getCacheDir(), "heart.png").getPath());
        OverlayRenderer renderer = OverlayRenderer.create(app, new StickerOverlay(sticker));
        Bitmap collage = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(collage));
        // 0 is the value of every pixel in a freshly created ARGB_8888 bitmap, so nothing was
        // drawn there.
        assertEquals(0, collage.getPixel(5, 5));
    }
}
