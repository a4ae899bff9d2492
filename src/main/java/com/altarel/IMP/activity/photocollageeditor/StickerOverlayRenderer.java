/*
 * Draws a sticker overlay with a drawable loaded from the sticker's file path when it has one, or
 * from its resource id otherwise. The overlay passed in must be a StickerOverlay, because the
 * constructor casts it. The drawable's bounds and the content size come from its intrinsic
 * dimensions. Without a sticker or a loaded drawable, the size stays 0 and nothing is drawn.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.altarel.realtimes.Sticker;

/**
 * Provides an overlay renderer for stickers.
 */
public final class StickerOverlayRenderer extends OverlayRenderer {

    private float overlayHeight;
    private float overlayWidth;
    private Drawable drawable;

    /**
     * Creates a new sticker overlay renderer for the given context and overlay.
     */
    public StickerOverlayRenderer(Context context, PhotoCollageOverlay overlay) {
        super(overlay);

        // Load the sticker
        Sticker sticker = ((StickerOverlay) overlay).getSticker();

        if (sticker != null) {
            String path = sticker.getResourcePath();

            // A non-null resource path takes priority over the resource id.
            drawable = path != null ? Drawable.createFromPath(path) : ContextCompat.getDrawable(context, sticker.getResourceId());
            if (drawable != null) {
                overlayWidth = drawable.getIntrinsicWidth();
                overlayHeight = drawable.getIntrinsicHeight();

                // Set the intrinsic bounds for later drawing.
                drawable.setBounds(0, 0, (int) overlayWidth, (int) overlayHeight);
            }
        } else {
            overlayWidth = 0f;
            overlayHeight = 0f;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            // The overlay's current alpha is applied on every draw, so alpha changes take effect
            // at the next redraw.
            drawable.setAlpha(getAlpha());
            drawable.draw(canvas);
        }
    }

    @Override
    protected float getContentWidth() {
        return overlayWidth;
    }

    @Override
    protected float getContentHeight() {
        return overlayHeight;
    }
}
