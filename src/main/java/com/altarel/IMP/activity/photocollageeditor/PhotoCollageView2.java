/*
 * A View that draws a collage's overlays. setLayout replaces the renderers with one per overlay,
 * made by OverlayRenderer.create and skipping nulls, then sizes them. onLayout sizes them again to
 * the padded content area, and onDraw draws each one through its own matrix in list order.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class PhotoCollageView2 extends View {
    private List<OverlayRenderer> renderers = new ArrayList<OverlayRenderer>(0);

    public PhotoCollageView2(android.content.Context context) {
        this(context, null);
    }

    public PhotoCollageView2(android.content.Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCollageView2(android.content.Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gives every renderer the view size minus padding, never below zero. For example, with a
     * width of 100 and left and right padding of 60 and 50, right is raised to the left edge of
     * 60, so the width is 0.
     */
    private void layoutRenderers() {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = Math.max(getWidth() - getPaddingRight(), left);
        int bottom = Math.max(getHeight() - getPaddingBottom(), top);

        for (OverlayRenderer renderer : renderers) {
            renderer.setSize(Math.max(right - left, 0), Math.max(bottom - top, 0));
        }
    }

    /**
     * The save and restore around each renderer stop one overlay's matrix from being added to the
     * next one's.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (OverlayRenderer renderer : renderers) {
            Matrix matrix = renderer.getMatrix();

            canvas.save();
            canvas.concat(matrix);
            renderer.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutRenderers();
    }

    /**
     * Takes the suggested minimum size, adjusted to the parent's measure specs, so the view's size
     * depends only on its parent and its minimum.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * A null layout clears all renderers. Otherwise the renderers are sized at once, so they have
     * a size before the next layout pass, and invalidate then asks for a redraw.
     */
    public void setLayout(OverlayList layout) {
        if (layout != null) {
            android.content.Context context = getContext();
            List<PhotoCollageOverlay> overlays = layout.getOverlays();

            renderers.clear();

            for (PhotoCollageOverlay overlay : overlays) {
                OverlayRenderer renderer = OverlayRenderer.create(context, overlay);

                if (renderer != null) {
                    renderers.add(renderer);
                }
            }

            layoutRenderers();
        }
        else {
            renderers.clear();
        }

        invalidate();
    }
}
