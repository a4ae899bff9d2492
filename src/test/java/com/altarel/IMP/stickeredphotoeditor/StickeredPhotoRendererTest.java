/*
 * Renders a 200 by 100 red photo with a 20 by 20 blue PNG sticker placed at its middle with scale
 * 0.4. StickeredPhotoRenderer reports the result through a callback, and a latch waits up to 5
 * seconds for it. The checks cover the output size, red at a corner, blue at the centre (100, 50),
 * and red at (100, 5) above the sticker. Native graphics mode makes Robolectric really encode,
 * decode and draw bitmaps, so pixel values can be checked.
 */
package com.altarel.IMP.stickeredphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.altarel.realtimes.Sticker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A stickered photo is saved: the photo and its stickers are drawn into one bitmap of the photo's size (real drawing, which needs a sandbox of its own, where the app's native filter library is not loaded). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class StickeredPhotoRendererTest {

    @Test
    public void drawsThePhotoWithItsStickerOnTop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File stickerFile = new File(app.getFilesDir(), "heart.png");
        Bitmap stickerImage = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        stickerImage.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(stickerFile)) {
            // The sticker is saved as a PNG file, because the overlay loads its image from a path.
            stickerImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // as the stickers fragment sets up its canvas and places a sticker in the middle
        CropState canvas = new CropState(1.0f);
        canvas.getCell().thumbnail = photo;
        // The cell's bounds are set to zero here, in the same way the stickers fragment sets up
        // its canvas.
        canvas.getCell().setBounds(0, 0, 0, 0);
        OverlayList overlays = new OverlayList();
        StickerOverlay sticker = new StickerOverlay(new Sticker(1, "heart", "love", stickerFile.getAbsolutePath()));
        // X and Y of 0.5 are expected to centre the sticker on (100, 50) in the 200 by 100 output,
        // the pixel checked as blue below.
        sticker.setX(0.5f);
        sticker.setY(0.5f);
        sticker.setScale(0.4f);
        overlays.add(sticker);

        CountDownLatch done = new CountDownLatch(1);
        Bitmap[] result = new Bitmap[1];
        Throwable[] error = new Throwable[1];
        // Output size equals the photo's size, so sticker positions map directly onto photo
        // pixels.
        new StickeredPhotoRenderer(app, photo, canvas, overlays, 200, 100).render(null, (renderer, bitmap, throwable) -> {
            result[0] = bitmap;
            error[0] = throwable;
            done.countDown();
        });
        // await returns false if the callback has not run within 5 seconds, which fails the test
        // instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertNull(error[0]);
        assertEquals(200, result[0].getWidth());
        assertEquals(100, result[0].getHeight());
        // Near the corner the photo shows through unchanged.
        assertEquals(Color.RED, result[0].getPixel(5, 5));
        assertEquals(Color.BLUE, result[0].getPixel(100, 50));
        // Directly above the centre, near the top edge, stays red, so the scaled sticker covers
        // only part of the height.
        assertEquals(Color.RED, result[0].getPixel(100, 5));
    }
}
