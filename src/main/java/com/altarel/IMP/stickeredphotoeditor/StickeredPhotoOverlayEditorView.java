/*
 * Draws a list of sticker overlays over an editor rectangle inside the view and answers geometry
 * questions for touch handling. setLayout and reloadOverlays build one OverlayRenderer per
 * StickeredPhotoOverlay. Move, scale and rotate calls change the overlay model, and refreshOverlay
 * then marks the renderer dirty, recomputes the drag-to-trash shrink and redraws. Overlay
 * positions are fractions of the editor size, so setEditorBounds drives renderer sizes and,
 * through requestLayout and onLayout, the trash icon placement and the referenceScale/threshold
 * pair that applyOverlayScale and isPlacementClear compare against. Hit tests map points through
 * each renderer's inverse matrix and confirm them with a small offscreen render.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.configuration.AppConfigProvider;

import java.util.ArrayList;
import java.util.List;

public final class StickeredPhotoOverlayEditorView extends View {

    /**
     * Source of the overlay models; while it is null the renderer list is kept empty.
     */
    private OverlayList layout;

    /**
     * When true, onDraw skips the trash icon, but its geometry is still laid out and used for the
     * thresholds.
     */
    private boolean trashIconHidden = false;

    /**
     * Renderers in drawing order, last drawn on top; hitTest walks the list backwards so the
     * topmost overlay wins.
     */
    private List<OverlayRenderer> overlays = new ArrayList<OverlayRenderer>(0);

    /**
     * Scratch buffer for the four mapped corners in computeOverlayBounds, reused to avoid
     * allocating on each call.
     */
    private final float[] corners = new float[8];

    private final float[] point = new float[2];

    /**
     * Receives the view's screen position so screen touches can be turned into view coordinates.
     */
    private final int[] location = new int[2];

    private Drawable trashIcon;

    private int trashIconWidth;

    private int trashIconHeight;

    private final Rect trashIconBounds;

    /**
     * Centre of the trash icon, used as the pivot when onDraw enlarges it.
     */
    private int pivotX;

    private int pivotY;

    /**
     * Vertical centre of the trash icon measured from editorTop in editor heights, the same units
     * as an overlay's y; e.g. a centre 1100 px below editorTop in a 1000 px tall editor gives 1.1.
     */
    private float referenceScale;

    /**
     * Distance above referenceScale, in editor heights, within which a dragged overlay counts as
     * near the trash icon.
     */
    private float threshold;

    /**
     * Editor rectangle in view pixels; renderer matrices are relative to its top-left corner, so
     * drawing and bounds add this offset.
     */
    private int editorLeft;

    private int editorTop;

    private int editorRight;

    private int editorBottom;

    /**
     * 16 dp gap kept between the trash icon and the bottom padding edge.
     */
    private final int handlePadding;

    /**
     * 2 dp taken off the enlarged icon size when shrinking an overlay to fit it.
     */
    private float strokeWidth;

    /**
     * Current draw scale of the trash icon: 1 normally, rising to 1.25 as an overlay approaches
     * it.
     */
    private float scale;

    /**
     * 4 dp of slack around an overlay's content box for finger hit tests.
     */
    private final int touchSlop;

    /**
     * 8 dp of slack used by findOverlayInRect.
     */
    private final int trashIconOffset;

    /**
     * Side of the square offscreen bitmap, 8 dp, used to confirm that a hit lands on visible
     * pixels.
     */
    private final int hitBitmapSize;

    private Bitmap hitBitmap;

    private int[] hitPixels;

    private Canvas hitCanvas;

    public StickeredPhotoOverlayEditorView(Context context) {
        this(context, null);
    }

    public StickeredPhotoOverlayEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickeredPhotoOverlayEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources = context.getResources();
        trashIcon = resources.getDrawable(R.drawable.icn_delete);
        trashIconWidth = trashIcon.getIntrinsicWidth();
        trashIconHeight = trashIcon.getIntrinsicHeight();
        trashIconBounds = new Rect();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        handlePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        scale = 1;

        touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        trashIconOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        hitBitmapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // The offscreen bitmap, its pixel buffer and its canvas are allocated once here and reused
        // by every hitTest.
        hitBitmap  = Bitmap.createBitmap(hitBitmapSize, hitBitmapSize, Bitmap.Config.ARGB_8888);
        hitPixels = new int[hitBitmapSize * hitBitmapSize];
        hitCanvas = new Canvas(hitBitmap);
    }

    /**
     * Identity search; an overlay with no renderer throws AssertionError instead of returning
     * null, so callers get either a renderer or an error.
     */
    private OverlayRenderer findOverlayItem(StickeredPhotoOverlay overlay) {
        for (OverlayRenderer oi : overlays) {
            if (overlay == oi.getOverlay()) {
                return oi;
            }
        }

        throw new AssertionError();
    }

    /**
     * Renderers size themselves to the editor rectangle, so this must run after the list or the
     * bounds change.
     */
    private void updateOverlays() {
        for (OverlayRenderer oi : overlays) {
            oi.setSize(getEditorWidth(), getEditorHeght());
        }
    }

    /**
     * How far the overlay's y lies above the trash icon centre, in editor heights, and 0 once it
     * reaches or passes it; e.g. referenceScale 1.1 and y 0.95 give 0.15.
     */
    private float scaleDeficit(StickeredPhotoOverlay overlay) {
        return (overlay.getY() < referenceScale) ? referenceScale - overlay.getY() : 0;
    }

    private void applyOverlayScale(OverlayRenderer overlayItem) {
        StickeredPhotoOverlay overlay = overlayItem.getOverlay();
        float delta = scaleDeficit(overlay);
        // Inside the threshold the overlay is treated as hovering over the trash icon.
        if (delta < threshold) {
            // Blend the trash icon scale and the overlay scale as the overlay nears the trash icon.
            float progress = delta / threshold;
            float inverse = 1 - progress;
            // Example: with threshold 0.2 and delta 0.05, progress is 0.25 and inverse is 0.75, so
            // the icon scale becomes 0.25 + 1.25 * 0.75 = 1.1875.
            scale = 1 * progress + 1.25f * inverse;
            float widthScale = (editorRight > editorLeft) ? editorRight - editorLeft : 1;
            float heightScale = (editorBottom > editorTop) ? editorBottom - editorTop : 1;
            // These give the scale at which an editor-sized overlay would match the enlarged icon
            // minus the stroke; the larger of the two axes is kept.
            widthScale = (trashIconWidth * 1.25f - strokeWidth) / widthScale;
            heightScale = (trashIconHeight * 1.25f - strokeWidth) / heightScale;
            widthScale = Math.max(widthScale, heightScale);
            // Interpolates from the overlay's own larger scale at the edge of the zone to the
            // icon-fit scale at the icon centre.
            float scaleAdj = progress * Math.max(overlay.getScaleX(), overlay.getScaleY())
                    + inverse * widthScale;
            overlayItem.setUserScale(scaleAdj);
        } else {
            scale = 1;
            // Outside the zone the icon returns to full size and -1 is passed as the user scale.
            overlayItem.setUserScale(-1);
        }
    }

    /**
     * Any change rebuilds every renderer; the overlay argument does not narrow the work.
     */
    public void onOverlayChanged(StickeredPhotoOverlay overlay) {
        reloadOverlays();
    }

    /**
     * Callers must pass an overlay that already has a renderer, since findOverlayItem throws
     * otherwise.
     */
    public void refreshOverlay(StickeredPhotoOverlay overlay) {
        OverlayRenderer overlayItem = findOverlayItem(overlay);
        overlayItem.markDirty();
        applyOverlayScale(overlayItem);
        invalidate();
    }

    /**
     * Reorders the existing renderers to match the layout's order without recreating them;
     * renderers whose overlay is no longer in the layout are dropped.
     */
    public void syncOverlayOrder() {
        List<OverlayRenderer> sortedOverlays = new ArrayList<OverlayRenderer>(overlays.size());
        for (StickeredPhotoOverlay overlay : layout.getOverlays()) {
            for (OverlayRenderer oi : overlays) {
                if (overlay == oi.getOverlay()) {
                    sortedOverlays.add(oi);
                }
            }
        }

        overlays = sortedOverlays;

        invalidate();
    }

    /**
     * x and y are screen coordinates; subtracting the view's screen position gives the view
     * coordinates that hitTest expects.
     */
    public StickeredPhotoOverlay findOverlayAt(int x, int y) {
        getLocationOnScreen(location);

        return hitTest(x - location[0], y - location[1], touchSlop);
    }

    /**
     * Only the rectangle's centre is tested, with the wider trashIconOffset slack; e.g. left 100
     * and right 200 test x 150.
     */
    public StickeredPhotoOverlay findOverlayInRect(int left, int top, int right, int bottom) {
        int x = (left + right) / 2;
        int y = (top + bottom) / 2;

        getLocationOnScreen(location);

        return hitTest(x - location[0], y- location[1], trashIconOffset);
    }

    /**
     * Returns true when the overlay is near the trash icon; otherwise, with the safe-area setting
     * on, true only when its bounding box misses the safe region.
     */
    public boolean isPlacementClear(StickeredPhotoOverlay overlay, int minimumWidth, int width) {
        boolean placementClear = (scaleDeficit(overlay) < threshold);

        // Respect the safe region only if the feature toggle is enabled.
        if (!placementClear && AppConfigProvider.getAppConfig().isSafeAreaEnabled()) {
            int left = editorLeft;
            int right = editorRight;
            int top = editorTop;
            int bottom = editorBottom;

            // ratio is minimumWidth over width, or 1 when width is 0; it is compared with the
            // editor's width-to-height ratio to decide which pair of sides gets margins.
            float ratio = width != 0 ? (float) minimumWidth / width : 1;
            float editorRatio = getAspectRatio();
            float safeAreaReduction = 5;
            // Example: a 1000x500 editor has ratio 2, so ratio 1 takes the else branch with a
            // horizontal margin of (1000 - 500) / 2 = 250, and the region spans editorLeft + 245
            // to editorRight - 245 after the 5 px widening.
            if ((ratio != 0 ? ratio : 1) > editorRatio) {
                float veticalMargin = (getEditorHeght() - getEditorWidth() / (ratio != 0 ? ratio : 1)) / 2;
                top = Math.round(editorTop + veticalMargin - safeAreaReduction);
                bottom = Math.round(editorBottom - veticalMargin + safeAreaReduction);
            } else {
                float horizontalMargin = (getEditorWidth() - getEditorHeght() * (ratio != 0 ? ratio : 1)) / 2;
                left = Math.round(editorLeft + horizontalMargin - safeAreaReduction);
                right = Math.round(editorRight - horizontalMargin + safeAreaReduction);
            }

            // Clamping keeps the widened region inside the editor.
            left = Math.max(left, editorLeft);
            top = Math.max(top, editorTop);
            right = Math.min(right, editorRight);
            bottom = Math.min(bottom, editorBottom);

            Rect safeRegion = new Rect(left, top, right, bottom);

            Rect overlayRegion = new Rect();
            OverlayRenderer item = findOverlayItem(overlay);
            if (item != null) {
                computeOverlayBounds(item, overlayRegion);
            }

            // Rect.intersect returns whether the two overlap and shrinks safeRegion to the
            // overlap, so any overlap makes the placement not clear.
            placementClear = !safeRegion.intersect(overlayRegion);
        }

        return placementClear;
    }

    public int getEditorWidth() {
        return Math.max(editorRight - editorLeft, 0);
    }

    public int getEditorHeght() {
        return Math.max(editorBottom - editorTop, 0);
    }

    public void scaleOverlay(StickeredPhotoOverlay overlay, float scaleDelta) {
        // The factor multiplies the current horizontal scale and the result is clamped to
        // 0.01..1.5; e.g. 1.2 times 1.5 gives 1.8, which is stored as 1.5.
        scaleDelta = overlay.getScaleX() * scaleDelta;
        scaleDelta = Math.max(scaleDelta, 0.01f);
        scaleDelta = Math.min(scaleDelta, 1.5f);
        overlay.setScale(scaleDelta);
        refreshOverlay(overlay);
    }

    public void rotateOverlay(StickeredPhotoOverlay overlay, float rotationDelta) {
        // The sign of the argument is flipped before it reaches setRotation.
        overlay.setRotation(-rotationDelta);
        refreshOverlay(overlay);
    }

    public void moveOverlay(StickeredPhotoOverlay overlay, float moveXDelta, float moveYDelta) {
        // Pixel deltas become fractions of the editor size and are subtracted from the position;
        // e.g. 50 px in a 500 px wide editor changes x by 0.1.
        moveXDelta /= (editorRight - editorLeft);
        moveYDelta /= (editorBottom - editorTop);
        float x = overlay.getX();
        float y = overlay.getY();
        overlay.setX(x - moveXDelta);
        overlay.setY(y - moveYDelta);
        refreshOverlay(overlay);
    }

    /**
     * Width over height of the editor, or 1 when the height is 0.
     */
    public float getAspectRatio() {
        int height = getEditorHeght();
        float ratio = height != 0 ? (float) getEditorWidth() / height : 1;
        return ratio;
    }

    /**
     * Only an actual change refreshes renderer sizes and requests layout; onLayout then recomputes
     * the trash icon thresholds, which depend on these bounds.
     */
    public void setEditorBounds(int left, int top, int right, int bottom) {
        boolean dirty = false;

        if (left != editorLeft) {
            editorLeft = left;
            dirty = true;
        }

        if (top != editorTop) {
            editorTop = top;
            dirty = true;
        }

        if (right != editorRight) {
            editorRight = right;
            dirty = true;
        }

        if (bottom != editorBottom) {
            editorBottom = bottom;
            dirty = true;
        }

        if (dirty) {
            updateOverlays();
            requestLayout();
        }
    }

    public void setLayout(OverlayList layout) {
        this.layout = layout;

        reloadOverlays();
    }

    /**
     * Renderers are recreated from scratch, so per-renderer state such as the user scale set by
     * applyOverlayScale is lost; overlays for which create returns null are left out.
     */
    public void reloadOverlays() {
        if (layout != null) {
            Context context = getContext();
            List<StickeredPhotoOverlay> overlayDescriptors = layout.getOverlays();
            overlays.clear();
            for (StickeredPhotoOverlay overlay : overlayDescriptors) {
                OverlayRenderer item = OverlayRenderer.create(context, overlay);
                if (item != null) {
                    overlays.add(item);
                }
            }

            updateOverlays();
        } else {
            // if there is no layout, we still want to cleanup our overlay list
            overlays.clear();
        }
        invalidate();
    }

    /**
     * Only the flag changes and no invalidate is issued, so the change shows on the next draw.
     */
    public void setTrashIconHidden(boolean hidden) {
        trashIconHidden = hidden;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutTrashIcon();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = Math.max(getWidth() - getPaddingRight(), left);
        int top = getPaddingTop();
        int bottom = Math.max(getHeight() - getPaddingBottom(), top);

        if (!trashIconHidden) {
            canvas.save();
            // The icon grows around its own centre by the current scale.
            canvas.scale(scale, scale, pivotX, pivotY);
            trashIcon.draw(canvas);
            canvas.restore();
        }

        // The four strips around the editor draw overlays at alpha 100 of 255, so the parts
        // outside the editor appear dimmed; the top and bottom strips span the full width, the
        // side strips only the editor's height.
        drawRegion(canvas, left, top, right, editorTop, 100);

        drawRegion(canvas, left, editorTop, editorLeft, editorBottom, 100);
        drawRegion(canvas, editorRight, editorTop, right, editorBottom, 100);
        drawRegion(canvas, left, editorBottom, right, bottom, 100);

        // Inside the editor, overlays draw fully opaque.
        drawRegion(canvas, editorLeft, editorTop, editorRight, editorBottom, 0xFF);
    }

    /**
     * Empty or inverted regions are skipped; otherwise each overlay is drawn clipped to the region
     * and translated to the editor origin, because renderer matrices are editor-relative. The
     * alpha set on each renderer stays set after the call.
     */
    private void drawRegion(Canvas canvas, int left, int top, int right, int bottom, int alpha) {
        if (left < right && top < bottom) {
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            canvas.translate(editorLeft, editorTop);
            for (OverlayRenderer overlay : overlays) {
                Matrix matrix = overlay.getMatrix();

                canvas.save();
                canvas.concat(matrix);

                overlay.setAlpha(alpha);
                overlay.draw(canvas);

                canvas.restore();
            }
            canvas.restore();
        }
    }

    /**
     * Maps the content corners through the renderer matrix and takes their axis-aligned box,
     * rounded outward and shifted into view coordinates, so a rotated overlay gets a box larger
     * than its content.
     */
    private void computeOverlayBounds(OverlayRenderer overlay, Rect bounds) {
        float left, top, right, bottom;

        Matrix matrix = overlay.getMatrix();
        float width = overlay.getContentWidth();
        float height = overlay.getContentHeight();

        float[] corners = StickeredPhotoOverlayEditorView.this.corners;
        corners[0] = 0;         corners[1] = 0;
        corners[2] = width;     corners[3] = 0;
        corners[4] = width;     corners[5] = height;
        corners[6] = 0;         corners[7] = height;

        matrix.mapPoints(corners);

        left = Math.min(corners[0], Math.min(corners[2], Math.min(corners[4], corners[6])));
        top = Math.min(corners[1], Math.min(corners[3], Math.min(corners[5], corners[7])));
        right = Math.max(corners[0], Math.max(corners[2], Math.max(corners[4], corners[6])));
        bottom = Math.max(corners[1], Math.max(corners[3], Math.max(corners[5], corners[7])));

        bounds.left = (int) Math.floor(left) + StickeredPhotoOverlayEditorView.this.editorLeft;
        bounds.top = (int) Math.floor(top) + StickeredPhotoOverlayEditorView.this.editorTop;
        bounds.right = (int) Math.ceil(right) + StickeredPhotoOverlayEditorView.this.editorLeft;
        bounds.bottom = (int) Math.ceil(bottom) + StickeredPhotoOverlayEditorView.this.editorTop;
    }

    /**
     * x and y are view coordinates; overlays are tried from the top of the drawing order down, and
     * the first with an opaque pixel near the point is returned, otherwise null.
     */
    public StickeredPhotoOverlay hitTest(int x, int y, int slop) {
        x -= editorLeft;
        y -= editorTop;

        for (int i = overlays.size() - 1; i >= 0; --i) {
            OverlayRenderer overlay = overlays.get(i);

            // The inverse matrix takes the point into the overlay's content coordinates, where the
            // box test is a plain range check.
            Matrix inverseMatrix = overlay.getInverseMatrix();
            float[] point = this.point;
            point[0] = x;
            point[1] = y;
            inverseMatrix.mapPoints(point);

            float localX = point[0];
            float localY = point[1];

            // The slop widens the content box on every side; e.g. content 100 wide with slop 4
            // accepts local x strictly between -4 and 104.
            boolean insideBounds = (localX > -slop && localY > -slop && localX < overlay.getContentWidth() + slop &&
                    localY < overlay.getContentHeight() + slop);
            if (insideBounds) {
                // render the overlay around the point into a small bitmap and look for opaque pixels
                hitCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                hitCanvas.save();
                // The translation puts the touched content point at the centre of the small
                // bitmap, so only pixels within half its size of the point are sampled.
                hitCanvas.translate(-localX + hitBitmapSize / 2, -localY + hitBitmapSize / 2);
                overlay.draw(hitCanvas);
                hitCanvas.restore();

                // A transparent spot inside the box falls through to the overlays underneath.
                if (hasOpaquePixels(hitBitmap, hitBitmapSize)) {
                    return overlay.getOverlay();
                }
            }
        }

        return null;
    }

    /**
     * Any pixel with a non-zero alpha byte counts as opaque.
     */
    private boolean hasOpaquePixels(Bitmap bitmap, int bitmapSize) {
        bitmap.getPixels(hitPixels, 0, bitmapSize, 0, 0, bitmapSize, bitmapSize);

        for (int i = 0; i < hitPixels.length; i++) {
            if ((hitPixels[i] & 0xFF000000) != 0)
                return true;
        }

        return false;
    }

    /**
     * Centres the icon horizontally in the padded area with its bottom handlePadding above the
     * padded bottom, then derives the normalized reference and threshold used for drag-to-trash.
     */
    protected void layoutTrashIcon() {
        int left = getPaddingLeft();
        int width = Math.max(getWidth() - left - getPaddingRight(), 0);

        int top = getPaddingTop();
        int height = Math.max(getHeight() - top - getPaddingBottom(), 0);

        left = left + (width - trashIconWidth) / 2;
        int right = left + trashIconWidth;

        top = top + height - trashIconHeight - handlePadding;
        int bottom = top + trashIconHeight;
        trashIcon.setBounds(left, top, right, bottom);
        trashIconBounds.set((int) Math.floor(left * 1.25f), (int) Math.floor(top * 1.25f),
                (int) Math.ceil(right * 1.25f), (int) Math.ceil(bottom * 1.25f));

        float widthScale = (editorRight > editorLeft) ? editorRight - editorLeft : 1;
        float heightScale = (editorBottom > editorTop) ? editorBottom - editorTop : 1;
        pivotX = left + trashIconWidth / 2;
        pivotY = top + trashIconHeight / 2;
        referenceScale = (top + (float) trashIconHeight / 2 - editorTop) / heightScale;
        // The zone is twice the icon size in editor units on whichever axis gives more; e.g. a 100
        // px icon in a 1000 x 500 editor gives max(0.2, 0.4) = 0.4.
        threshold = Math.max(2 * trashIconWidth / widthScale, 2 * trashIconHeight / heightScale);
        // The cap, referenceScale - 1, is the distance from the editor's bottom edge to the icon
        // centre, so the zone only starts once an overlay's y passes 1; e.g. referenceScale 1.1
        // caps it at 0.1.
        threshold = Math.min(referenceScale - 1, threshold);
    }
}
