package com.altarel.IMP.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.altarel.IMP.stickeredphotoeditor.OverlayList;
import com.altarel.IMP.stickeredphotoeditor.OverlayRenderer;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;

/**
 * Renders the final look of an animation frame: the filtered photo with the stickers of the
 * overlay list drawn on top.
 */
public class FrameRenderer
{
    private final Context context;
    private final FrameBitmapLoader loader;
    private final OverlayList overlays;

    public FrameRenderer(Context context, FrameBitmapLoader loader, OverlayList overlays)
    {
        this.context = context;
        this.loader = loader;
        this.overlays = overlays;
    }

    /**
     * A new bitmap each call, so frames can be rendered on several threads, or null if the
     * photo cannot be loaded.
     */
    public Bitmap render(Uri uri)
    {
        Bitmap frame = loader.loadBitmap(uri);
        if (frame == null)
        {
            return null;
        }
        Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        for (StickeredPhotoOverlay overlay : overlays.getOverlays())
        {
            OverlayRenderer renderer = OverlayRenderer.create(context, overlay);
            if (renderer != null)
            {
                renderer.fitTo(result.getWidth(), result.getHeight(), 1f);
                canvas.save();
                canvas.concat(renderer.getMatrix());
                renderer.draw(canvas);
                canvas.restore();
            }
        }
        return result;
    }
}
