/*
 * Draws the overlays of an OverlayList on top of the photo, each through its own OverlayRenderer.
 * setLayout replaces the renderers with one per overlay that OverlayRenderer.create accepts and
 * sizes them. Every layout pass sizes them again to the padded content area. onDraw applies each
 * renderer's matrix before that renderer draws, in list order, so later overlays appear above
 * earlier ones.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class OverlayLayer extends View {
    private List<OverlayRenderer> renderers;

    public OverlayLayer(Context context) {
        this(context, null);
    }

    public OverlayLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.renderers = new ArrayList<OverlayRenderer>(0);
    }

    /**
     * Right and bottom are clamped so that padding larger than the view yields a zero size rather
     * than a negative one.
     */
    private void layoutRenderers() {
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = Math.max(getWidth() - getPaddingRight(), l);
        int b = Math.max(getHeight() - getPaddingBottom(), t);

        for (OverlayRenderer renderer : renderers) {
            renderer.setSize(Math.max(r - l, 0), Math.max(b - t, 0));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (OverlayRenderer renderer : renderers) {
            Matrix m = renderer.getMatrix();

            // save and restore keep each renderer's matrix from affecting the next renderer's
            // drawing.
            canvas.save();
            canvas.concat(m);
            renderer.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutRenderers();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports the suggested minimum as the desired size, so an EXACTLY spec decides the result
        // and other modes give at most that minimum.
        int w = getSuggestedMinimumWidth();
        int h = getSuggestedMinimumHeight();

        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    public void setLayout(OverlayList layout) {
        if (layout != null) {
            Context context = getContext();
            List<StickeredPhotoOverlay> overlays = layout.getOverlays();

            // Replace the content of the renderer list
            renderers.clear();

            for (StickeredPhotoOverlay overlay : overlays) {
                OverlayRenderer renderer = OverlayRenderer.create(context, overlay);

                // Overlays whose type has no renderer are skipped, so the renderer list can be
                // shorter than the overlay list.
                if (renderer != null) {
                    renderers.add(renderer);
                }
            }

            // Layout the renderers
            layoutRenderers();
        } else {
            // Clear the renderer list
            renderers.clear();
        }

        invalidate();
    }
}
