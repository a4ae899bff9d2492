/*
 * Draws a collage's overlays over a frame rectangle given to setBounds, with a delete icon
 * underneath them. Overlay parts outside the frame are drawn faded. Renderers are built from an
 * OverlayList and kept in its order, which serves as the Z-order: they are drawn first to last and
 * hit-tested last to first. The move, scale and rotate calls edit the overlay model in
 * frame-relative units and then call refreshOverlay. When an overlay is dragged past the frame
 * edge, refreshOverlay grows the delete icon and shrinks the overlay. Hit testing maps a screen
 * point into an overlay's model space, checks a padded box, and then renders the overlay into a
 * small probe bitmap to look for a visible pixel.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PhotoCollageOverlayEditorView extends View
{
    private OverlayList layout;
    private List<OverlayRenderer> overlayViews;
    /**
     * Reused by hitTestOverlay for every point mapping, so no array is allocated per test.
     */
    private final float[] scratchPoint;
    private final int[] locationOnScreen;
    private Drawable deleteIcon;
    private int iconWidth;
    private int iconHeight;
    /**
     * The delete icon's bounds with each coordinate multiplied by 1.2, set in layoutDeleteIcon.
     */
    private final Rect iconBounds;
    private final int iconMargin;
    /**
     * Draw scale for the delete icon, recomputed by updateOverlayScale for whichever overlay was
     * refreshed last.
     */
    private float overlayScale;
    /**
     * Hit padding for finger touches in findOverlayAt; hitRadius is the wider padding used by
     * findOverlayAtCenter.
     */
    private final int touchSlop;
    private final int hitRadius;
    /**
     * Side of the square probe bitmap that hitTestOverlay renders into to check for visible
     * pixels.
     */
    private int probeSize;
    private Bitmap probeBitmap;
    private Canvas probeCanvas;
    /**
     * The frame rectangle in view coordinates, from setBounds; overlay positions and scales are
     * fractions of its size.
     */
    private int originX;
    private int originY;
    private int endX;
    private int endY;
    /**
     * Centre of the delete icon, so scaling about it in onDraw grows the icon in place.
     */
    private int pivotX;
    private int pivotY;

    public PhotoCollageOverlayEditorView(Context context)
    {
        this(context, null);
    }
    
    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /**
     * Dimensions are converted from dp to pixels once here, and the probe bitmap and canvas are
     * allocated once and reused by every hit test.
     */
    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.overlayViews = new ArrayList<>(0);
        this.scratchPoint = new float[2];
        this.locationOnScreen = new int[2];
        this.deleteIcon = ContextCompat.getDrawable(context, bd.com.robi.mydrive.R.drawable.icn_delete);
        this.iconWidth = this.deleteIcon.getIntrinsicWidth();
        this.iconHeight = this.deleteIcon.getIntrinsicHeight();
        this.iconBounds = new Rect();
        this.iconMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics());
        this.overlayScale = 1.0f;
        this.touchSlop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, this.getResources().getDisplayMetrics());
        this.hitRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, this.getResources().getDisplayMetrics());
        this.probeSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, this.getResources().getDisplayMetrics());
        this.probeBitmap = Bitmap.createBitmap(this.probeSize, this.probeSize, Bitmap.Config.ARGB_8888);
        this.probeCanvas = new Canvas(this.probeBitmap);
    }

    /**
     * Returns how far the overlay is past the frame edge on its main axis, in frame units; zero or
     * negative means it is not past the edge, and overlays in bounds always give 0.
     */
    private float getEdgeDistance(PhotoCollageOverlay overlay)
    {
        if(overlay.isInBounds()) {
            return 0.0f;
        }

        float scale;
        float position;
        float min;
        float max;

        // When the Y axis is out of bounds it is measured, even if X is out too; otherwise X is
        // measured.
        if(!overlay.isInBoundsY()) {
            scale = overlay.getScaleY();
            position = overlay.getPositionY();
        }
        else {
            scale = overlay.getScaleX();
            position = overlay.getPositionX();
        }

        // Half the scale is the allowed overhang: scale 0.4 gives min -0.2 and max 1.2, so
        // position -0.3 returns 0.1, position 1.25 returns 0.05, and position 0.5 returns -0.7.
        scale /= 2.0f;
        min = -scale;
        max = 1.0f + scale;

        // Test top/left-most edge.
        if(position < 0.0f) {
            return min - position;
        }

        // Test bottom/right-most edge.
        return position - max;
    }

    public void setLayout(OverlayList layout)
    {
        this.layout = layout;
        // Renderers are recreated immediately, so the view never draws renderers from a previous
        // layout.
        this.rebuildOverlays();
    }
    
    /**
     * Centres the icon horizontally in the padded area and sits its bottom iconMargin above the
     * content bottom. For example, a width of 1000 with no padding and a 96-pixel icon gives left
     * 452. iconBounds floors left and top and ceils right and bottom, so rounding only widens it.
     */
    protected void layoutDeleteIcon()
    {
        int parentWidth = Math.max(this.getWidth() - this.getPaddingLeft() - this.getPaddingRight(), 0);
        int parentHeight = Math.max(this.getHeight() - this.getPaddingTop() - this.getPaddingBottom(), 0);
        int left = (parentWidth - this.iconWidth) / 2;
        int top = parentHeight - this.iconHeight - this.iconMargin;
        int right = left + this.iconWidth;
        int bottom = top + this.iconHeight;
        this.deleteIcon.setBounds(this.getPaddingLeft() + left, this.getPaddingTop() + top, this.getPaddingLeft() + right, this.getPaddingTop() + bottom);
        this.iconBounds.set((int)Math.floor((float)this.deleteIcon.getBounds().left * 1.2f), (int)Math.floor((float)this.deleteIcon.getBounds().top * 1.2f), (int)Math.ceil((float)this.deleteIcon.getBounds().right * 1.2f), (int)Math.ceil((float)this.deleteIcon.getBounds().bottom * 1.2f));
        this.pivotX = this.deleteIcon.getBounds().left + this.iconWidth / 2;
        this.pivotY = this.deleteIcon.getBounds().top + this.iconHeight / 2;
    }

    private void drawOverlaysClipped(Canvas canvas, int left, int top, int right, int bottom, int alpha)
    {
        // Empty or inverted regions, such as a frame touching the padding edge, are skipped.
        if(left < right && top < bottom) {
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            // Renderers draw in frame-relative coordinates, so the canvas is moved to the frame
            // origin before their matrices apply.
            canvas.translate((float)this.originX, (float)this.originY);

            for(OverlayRenderer view : this.overlayViews) {
                Matrix matrix = view.getMatrix();
                // Each matrix is applied inside its own save/restore so transforms don't
                // accumulate across overlays.
                canvas.save();
                canvas.concat(matrix);
                // Alpha is set on every pass because the same renderers are drawn five times per
                // frame with different alphas.
                view.setAlpha(alpha);
                view.draw(canvas);
                canvas.restore();
            }
    
            canvas.restore();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        int paddingLeft = this.getPaddingLeft();
        // These are the content right and bottom edges, clamped so they never fall before the left
        // and top edges.
        int paddingRight = Math.max(this.getWidth() - this.getPaddingRight(), paddingLeft);
        int paddingTop = this.getPaddingTop();
        int paddingBottom = Math.max(this.getHeight() - this.getPaddingBottom(), paddingTop);

        // Draw delete icon beneath the overlays.
        canvas.save();
        // The icon is drawn first so overlays cover it.
        canvas.scale(this.overlayScale, this.overlayScale, (float)this.pivotX, (float)this.pivotY);
        this.deleteIcon.draw(canvas);
        canvas.restore();
        
        // Top.
        this.drawOverlaysClipped(canvas, paddingLeft, paddingTop, paddingRight, this.originY, 100);
        // Left.
        this.drawOverlaysClipped(canvas, paddingLeft, this.originY, this.originX, this.endY, 100);
        // Right.
        this.drawOverlaysClipped(canvas, this.endX, this.originY, paddingRight, this.endY, 100);
        // Bottom.
        this.drawOverlaysClipped(canvas, paddingLeft, this.endY, paddingRight, paddingBottom, 100);
        // Inside.
        this.drawOverlaysClipped(canvas, this.originX, this.originY, this.endX, this.endY, 255);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Layout updated.
        this.invalidate();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The size comes only from the suggested minimums resolved against the parent's specs;
        // overlays do not affect it.
        int width = getSuggestedMinimumWidth();
        int height = getSuggestedMinimumHeight();

        this.setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
    
    public void rebuildOverlays()
    {
        // An overlay for which create returns null gets no renderer, so overlayViews can be
        // shorter than the layout's list.
        if(this.layout != null) {
            Context context = this.getContext();
            List<PhotoCollageOverlay> overlays = this.layout.getOverlays();
            this.overlayViews.clear();
    
            for(PhotoCollageOverlay overlay : overlays) {
                OverlayRenderer view = OverlayRenderer.create(context, overlay);
    
                if(view != null) {
                    this.overlayViews.add(view);
                }
            }
        
            // New renderers need the frame size before they draw or are hit-tested.
            this.updateOverlayOffsets();
        }
        else {
            this.overlayViews.clear();
        }
        
        // Rebuild finished.
        this.invalidate();
    }
    
    /**
     * Gives every renderer the frame's width and height, clamped to zero when an end coordinate
     * precedes its origin.
     */
    private void updateOverlayOffsets()
    {
        for(OverlayRenderer view : this.overlayViews) {
            view.setSize(Math.max(this.endX - this.originX, 0), Math.max(this.endY - this.originY, 0));
        }
    }

    public void setBounds(int left, int top, int right, int bottom)
    {
        boolean dirty = false;

        // Detect position change.
        if(left != this.originX) {
            this.originX = left;
            dirty = true;
        }

        if(top != this.originY) {
            this.originY = top;
            dirty = true;
        }
        
        // Detect end point change.
        if(right != this.endX) {
            this.endX = right;
            dirty = true;
        }
        
        if(bottom != this.endY) {
            this.endY = bottom;
            dirty = true;
        }
        
        // Work is done only when a coordinate changed. requestLayout leads to a layout pass whose
        // onLayout invalidates.
        if(dirty) {
            this.layoutDeleteIcon();
            this.updateOverlayOffsets();
            this.requestLayout();
        }
    }
    
    /**
     * Matches by identity and throws AssertionError if the overlay has no renderer, for example
     * when create returned null for it.
     */
    private OverlayRenderer findOverlayView(PhotoCollageOverlay overlay)
    {
        for(OverlayRenderer view : this.overlayViews) {
            if(overlay == view.getOverlay()) {
                return view;
            }
        }
        
        throw new AssertionError();
    }
    
    private void updateOverlayScale(OverlayRenderer view)
    {
        PhotoCollageOverlay overlay = view.getOverlay();
        float edgeDistance = this.getEdgeDistance(overlay);

        // Example: distance 0.05 sets the icon scale to 1.2*0.95+0.05 = 1.19 and multiplies the
        // overlay by 0.5. At 0.1 or more the overlay's scale override reaches 0, while the icon
        // scale keeps falling toward 1 as the distance reaches 1.
        if(edgeDistance > 0.0f) {
            // Blend delete icon scale based on how far the overlay is past the frame edge.
            this.overlayScale = 1.2f * (1.0f - edgeDistance) + 1.0f * edgeDistance;

            // Scale overlay based on the larger axis scale, but shrink down quickly when dragged past the edge.
            float scale = Math.max(overlay.getScaleX(), overlay.getScaleY());
            view.setScaleOverride(scale * (1.0f - Math.min(1.0f, 10.0f * edgeDistance)));
        }
        else {
            // Back inside the frame, the icon returns to normal size and -1 is passed as the
            // override.
            this.overlayScale = 1.0f;
            view.setScaleOverride(-1.0f);
        }
    }

    public void refreshOverlay(PhotoCollageOverlay overlay)
    {
        OverlayRenderer view = this.findOverlayView(overlay);
        view.invalidate();
        // The renderer is invalidated before the scale override is recomputed, and the whole view
        // redraws after both.
        this.updateOverlayScale(view);

        this.invalidate();
    }
    
    public void moveOverlay(PhotoCollageOverlay overlay, float viewOffsetX, float viewOffsetY)
    {
        // Convert view offset to frame-relative offset.
        float frameOffsetX = viewOffsetX / (float)(this.endX - this.originX);
        // Offsets become fractions of the frame, so 80 pixels on an 800-pixel-wide frame is 0.1. A
        // zero-size frame gives an infinite or NaN result here.
        float frameOffsetY = viewOffsetY / (float)(this.endY - this.originY);

        // Apply change in position.
        float positionX = overlay.getPositionX();
        float positionY = overlay.getPositionY();

        // The offset is subtracted, so a position of 0.5 with offset 0.1 becomes 0.4.
        overlay.setPositionX(positionX - frameOffsetX);
        overlay.setPositionY(positionY - frameOffsetY);
        
        // Update overlay.
        this.refreshOverlay(overlay);
    }

    public void rotateOverlay(PhotoCollageOverlay overlay, float rotation)
    {
        // Flip rotation direction.
        overlay.setRotation(-rotation);
    
        // Update overlay.
        this.refreshOverlay(overlay);
    }

    private boolean hasOpaquePixel(Bitmap bitmap, int probeSize)
    {
        // Any pixel in the square with nonzero alpha counts as a hit.
        for(int y = 0; y < probeSize; ++y) {
            for(int x = 0; x < probeSize; ++x) {
                int pixel = bitmap.getPixel(x, y);
    
                if(Color.alpha(pixel) > 0) {
                    return true;
                }
            }
        }
        
        return false;
    }

    public void scaleOverlay(PhotoCollageOverlay overlay, float scaleFactor)
    {
        // Modify scale.
        float scale = overlay.getScaleX();
        scale *= scaleFactor;

        // Limit scale.
        scale = Math.min(scale, 1.5f);
        scale = Math.max(scale, 0.01f);

        overlay.setScale(scale);
    
        // Update overlay.
        this.refreshOverlay(overlay);
    }

    /**
     * Reuses the existing renderers in the layout's new order, so layout must already be set. A
     * renderer whose overlay is gone from the layout is dropped, and an overlay listed twice would
     * add its renderer twice.
     */
    public void reorderOverlays()
    {
        // Resolve new order from layout.
        List<PhotoCollageOverlay> overlays = this.layout.getOverlays();
        List<OverlayRenderer> overlayViews = new ArrayList<OverlayRenderer>(this.overlayViews.size());
        
        for(PhotoCollageOverlay overlay : overlays) {
            for(OverlayRenderer view : this.overlayViews) {
                if(overlay == view.getOverlay()) {
                    overlayViews.add(view);
                }
            }
        }

        this.overlayViews = overlayViews;

        // Reorder finished.
        this.invalidate();

    }

    public PhotoCollageOverlay hitTestOverlay(int hitX, int hitY, int hitRadius)
    {
        // Remap hit point to view's content space.
        hitX -= this.originX;
        // The point arrives in view coordinates and is shifted into the frame-relative space used
        // in drawing.
        hitY -= this.originY;

        // Test list in reverse Z-order to find top hit.
        for(int i = this.overlayViews.size() - 1; i >= 0; --i) {
            OverlayRenderer view = this.overlayViews.get(i);
            
            // Remap hit point to view's model space.
            Matrix matrix = view.getInverseMatrix();
            this.scratchPoint[0] = hitX;
            this.scratchPoint[1] = hitY;
            matrix.mapPoints(this.scratchPoint);

            // Test fast bounds.
            boolean hit = this.scratchPoint[0] > -hitRadius && this.scratchPoint[1] > -hitRadius && this.scratchPoint[0] < view.getContentWidth() + hitRadius && this.scratchPoint[1] < view.getContentHeight() + hitRadius;

            if(hit) {
                // Hit containing mask, so now test the alpha value of the center to see if the point is over anything visible.
                this.probeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                this.probeCanvas.save();
                this.probeCanvas.translate(-this.scratchPoint[0] + (float)(this.probeSize / 2), -this.scratchPoint[1] + (float)(this.probeSize / 2));
                view.draw(this.probeCanvas);
                this.probeCanvas.restore();

                if(this.hasOpaquePixel(this.probeBitmap, this.probeSize)) {
                    return view.getOverlay();
                }
            }
        }

        return null;
    }
    
    public PhotoCollageOverlay findOverlayAtCenter(int left, int top, int right, int bottom)
    {
        // The centre of the given screen rectangle, halved with integer division.
        int hitX = (left + right) / 2;
        int hitY = (top + bottom) / 2;

        this.getLocationOnScreen(this.locationOnScreen);

        // Screen coordinates become view coordinates, and the wider hitRadius is used as padding.
        return this.hitTestOverlay(hitX - this.locationOnScreen[0], hitY - this.locationOnScreen[1], this.hitRadius);
    }
    
    public boolean isOutOfBounds(PhotoCollageOverlay overlay)
    {
        return !overlay.isInBounds();
    }
    
    public PhotoCollageOverlay findOverlayAt(int x, int y)
    {
        this.getLocationOnScreen(this.locationOnScreen);

        // Screen coordinates become view coordinates, and touchSlop is used as padding.
        return this.hitTestOverlay(x - this.locationOnScreen[0], y - this.locationOnScreen[1], this.touchSlop);
    }
    
    public void onOverlayChanged(PhotoCollageOverlay overlay)
    {
        // Any change rebuilds every renderer, not just the one for this overlay.
        this.rebuildOverlays();
    }
}
