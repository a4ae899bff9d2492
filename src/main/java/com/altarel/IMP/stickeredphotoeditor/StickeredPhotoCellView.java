/*
 * Displays one collage cell's photo, lets the user zoom and pan it, and keeps that state in step
 * with a CellState held by the view. Drawing drives loading. onDraw calls loadArtwork, which shows
 * a cached thumbnail at once and then asks ImageManager for the image; for large cells it first
 * resolves a photo URL. Results come back to the UI thread through post. Geometry is built lazily
 * in two layers: a base matrix that fits the image to the content area, and a draw matrix that
 * adds zoom and pan. Each layer is rebuilt only after its valid flag is cleared. The view keeps
 * zoom and pan in pixels and writes them back to the cell as a zoom plus fractions of the scaled
 * image at the content centre.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * Listens to its own zoom animator for frame updates and the end event, and to ImageManager for
 * finished image requests.
 */
public final class StickeredPhotoCellView extends View
        implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, ImageRequestListener {
    /**
     * EMPTY hides the photo even when one is loaded, because getBitmapForDrawing returns null for
     * it and onDraw then paints the placeholder.
     */
    public enum DrawMode {
        NORMAL,
        EMPTY,
        DROP_TARGET
    }

    /**
     * Receives the view's width-to-height ratio, which setImage and onSizeChanged send.
     */
    public interface AspectRatioListener {
        void onAspectRatioChanged(float aspectRatio);
    }

    /**
     * setCell stores a newly constructed CellState here rather than the caller's object. Zoom and
     * pan changes write into this one.
     */
    private CellState cell;
    private ImageData image;
    /**
     * URL the current image is filed under. setCell compares the cell's artwork URL against it to
     * decide whether a reload is needed.
     */
    private URL artworkUrl;

    /**
     * Non-null while a request is running, and loadArtwork starts no new request until
     * imageRequestDidComplete sets it back to null.
     */
    ImageRequest2 imageRequest;
    /**
     * True when the running request uses a resolved photo URL. Completion then files the image
     * under the artwork URL, and a failure falls back to requestArtwork.
     */
    boolean fullSizeRequested;
    /**
     * Set by setCell when the artwork changed, so loadArtwork reloads even though the old image is
     * still shown.
     */
    private boolean reloadPending;
    /**
     * Once set, loadArtwork stops before requesting again, and only setCell clears it.
     */
    private boolean imageLoadFailed;

    private Paint imagePaint;
    private Matrix imageMatrix;
    /**
     * Cleared whenever the base matrix, zoom or pan changes; updateImageMatrix rebuilds
     * imageMatrix and the placeholder matrix only after that.
     */
    private boolean drawMatrixValid;

    /**
     * Fits the image into the content area at zoom 1; baseImageWidth and baseImageHeight hold the
     * image's size after that mapping.
     */
    private Matrix baseMatrix;
    private float baseImageWidth;
    private float baseImageHeight;
    /**
     * Zoom at which the scaled image covers the content on both axes; resetZoom targets it.
     */
    private float fitScale;
    private boolean baseMatrixValid;
    /**
     * Kept within 1..4 by zoomAroundPoint and applyCellTransform.
     */
    private float zoomFactor;
    /**
     * Pixel offset of the content's left and top edges into the scaled image. The clamp methods
     * bound it by scaled size minus content size.
     */
    private float panX;
    private float panY;

    private Paint strokePaint;
    private final Paint placeholderPaint;

    private final ImageData placeholderImage;

    private final Matrix placeholderMatrix;

    private DrawMode drawMode;
    private AspectRatioListener aspectRatioListener;

    private ValueAnimator zoomAnimator;

    /**
     * Point in content pixels that stays fixed while the zoom animation runs.
     */
    private float animFocusX;

    private float animFocusY;

    /**
     * Ratio of the view itself, not of the image; it is refreshed only while a listener is set.
     */
    private float imageAspectRatio = 1.0F;

    public StickeredPhotoCellView(Context context) {
        this(context, null);
    }

    public StickeredPhotoCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickeredPhotoCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        imagePaint = new Paint(6);
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        imageMatrix = new Matrix();
        drawMatrixValid = true;
        baseMatrix = new Matrix();
        baseImageWidth = 0.0F;
        baseImageHeight = 0.0F;
        fitScale = 1.0F;
        baseMatrixValid = true;
        zoomFactor = 1.0F;
        Resources res = getResources();
        float strokeWidth = TypedValue.applyDimension(3, 2.0F, res.getDisplayMetrics());
        // Dash and gap are each 1.2 times the stroke width, so a 4 px stroke gives 4.8 px dashes
        // and 4.8 px gaps.
        float dashIntervalWidth = strokeWidth * 1.2F;
        strokePaint = new Paint(4);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{dashIntervalWidth, dashIntervalWidth}, 0.0F));
        placeholderPaint = new Paint(5);
        placeholderPaint.setStyle(Paint.Style.FILL);
        placeholderPaint
                .setColor(ResourcesCompat.getColor(res, R.color.grey_999, context.getTheme()));
        // Decoded once per view and drawn centred whenever no photo can be shown.
        placeholderImage = new ImageData(BitmapFactory.decodeResource(res, R.drawable.collage_placeholder));
        placeholderMatrix = new Matrix();

        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
        setLayerType(LAYER_TYPE_HARDWARE, strokePaint);
    }

    /**
     * Runs on every draw, so the first check makes repeat calls cheap: nothing happens while a
     * request is running, or while an image is shown with no reload pending. With no image yet, a
     * cached thumbnail capped at 512 px per side is shown first, and the full request still
     * follows unless an earlier load failed.
     */
    private void loadArtwork() {
        if (imageRequest != null || (image != null && !reloadPending)) {
            return;
        }
        MediaItem item = cell != null ? cell.item : null;
        // Cleared before the item check, so a pending reload for a cell without an item is
        // dropped.
        reloadPending = false;
        if (item == null) {
            return;
        }
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        if (image == null) {
            int thumbWidth = Math.min(contentWidth, 512);
            int thumbHeight = Math.min(contentHeight, 512);
            ImageData thumbnail = ImageManager.getInstance().getCachedImage(
                    item.getArtworkURL(),
                    thumbWidth, thumbHeight, 3);

            if (thumbnail != null) {
                setImage(item.getArtworkURL(), thumbnail);
            }

        }
        if (imageLoadFailed) {
            return;
        }
        // Large cells resolve a dedicated photo URL before requesting the image
        boolean hires = Math.max(contentWidth, contentHeight) > 1126;
        // A 1200x800 content area has 1200 > 1126 and takes the async path; a 1000x1000 area
        // requests directly.
        if (hires) {
            loadArtworkAsync(item, contentWidth, contentHeight);
        } else {
            requestArtwork(item, contentWidth, contentHeight);
        }
    }

    /**
     * A 300x200 view reports 1.5.
     */
    private void updateAspectRatio() {
        if (aspectRatioListener != null) {
            imageAspectRatio = (getWidth() * 1.0F / getHeight());
            aspectRatioListener.onAspectRatioChanged(imageAspectRatio);
        }
    }

    private void invalidateBaseMatrix() {
        baseMatrixValid = false;
    }

    /**
     * Does nothing until invalidated. fitScale is the larger of the two content-to-image ratios:
     * content 400x300 with base size 400x200 gives 1 and 1.5, so 1.5. Without an image the base
     * sizes stay 0, so the scaled sizes and pan limits are built on zero.
     */
    private void computeBaseMatrix() {
        if (baseMatrixValid) {
            return;
        }
        baseImageWidth = 0.0F;
        baseImageHeight = 0.0F;
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        if (image != null) {
            baseMatrix = image.getTransformMatrix(contentWidth, contentHeight, 1);
            RectF scaledBounds = new RectF(0.0F, 0.0F, image.getWidth(), image.getHeight());
            baseMatrix.mapRect(scaledBounds);
            baseImageWidth = scaledBounds.width();
            baseImageHeight = scaledBounds.height();
            float scale = contentWidth / baseImageWidth;
            fitScale = Math.max(scale, contentHeight / baseImageHeight);
        }
        // Stays invalid while the content area is empty, so the first call after layout recomputes
        // with the real size.
        baseMatrixValid = (contentWidth != 0) && (contentHeight != 0);
    }

    private int getContentHeight() {
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    private int getContentWidth() {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    private float getScaledImageHeight() {
        computeBaseMatrix();
        return baseImageHeight * zoomFactor;
    }

    private float getScaledImageWidth() {
        computeBaseMatrix();
        return baseImageWidth * zoomFactor;
    }

    private void invalidateDrawMatrix() {
        drawMatrixValid = false;
    }

    /**
     * The base matrix is scaled by zoom, then shifted. With content width 400 and scaled width
     * 300, dx is 50 and panX is ignored. With scaled width 800 and panX 200, dx is -200.
     */
    private void updateImageMatrix() {
        if (drawMatrixValid) {
            return;
        }
        computeBaseMatrix();
        imageMatrix.reset();
        placeholderMatrix.reset();
        if (image != null) {
            float scaledWidth;
            float scaledHeight;
            float dx;
            float dy;
            int contentWidth = getContentWidth();
            int contentHeight = getContentHeight();
            imageMatrix = new Matrix(baseMatrix);
            imageMatrix.postScale(zoomFactor, zoomFactor);
            scaledWidth = baseImageWidth * zoomFactor;
            scaledHeight = baseImageHeight * zoomFactor;
            // Center the image along an axis where it is smaller than the view, otherwise apply the pan
            dx = scaledWidth <= contentWidth ? (contentWidth - scaledWidth) / 2.0F : -panX;
            dy = scaledHeight <= contentHeight ? (contentHeight - scaledHeight) / 2.0F : -panY;
            imageMatrix.postTranslate(dx, dy);
        }

        if (placeholderImage != null) {
            int contentWidth = getContentWidth();
            int contentHeight = getContentHeight();
            int bitmapWidth = placeholderImage.getWidth();
            int bitmapHeight = placeholderImage.getHeight();
            // Integer division, so content 401 with a 100 px bitmap gives 150.
            float dx = (contentWidth - bitmapWidth) / 2 ;
            float dy = (contentHeight - bitmapHeight)/ 2 ;
            placeholderMatrix.postTranslate(dx, dy);
        }

        drawMatrixValid = true;
    }

    /**
     * Brings the view's zoom and pixel pan in line with the cell, clamping the zoom to 1..4. The
     * final pan comes from the cell's fractions, which mark the image point at the content centre.
     * For example, fraction 0.5, scaled width 800 and content 400 give 400 - 200 = 200, within the
     * clamp range 0..400.
     */
    private void applyCellTransform() {
        float scale;
        float newZoom = cell != null ? Math.min(4.0F, Math.max(1.0F, cell.zoom)) : 1.0F;
        float centerX = getContentWidth() / 2;
        float centerY = getContentHeight() / 2;
        float ratio = cell != null ? cell.zoom / zoomFactor : 1.0F;
        float sx = panX + centerX;
        float sy = panY + centerY;
        zoomFactor = newZoom;
        invalidateDrawMatrix();
        updateImageMatrix();

        panX += sx * ratio - sx;
        panY += ratio * sy - sy;
        panX = clampPanX(panX);
        panY = clampPanY(panY);
        invalidateDrawMatrix();
        updateImageMatrix();

        // The pan rebuilt from the cell's fractions replaces the pan computed in the steps above.
        float pxRel = cell != null ? cell.panX : 0.0F;
        float pyRel = cell != null ? cell.panY : 0.0F;
        panX = pxRel * getScaledImageWidth() - getContentWidth() / 2;
        panY = pyRel * getScaledImageHeight() - getContentHeight() / 2;
        panX = clampPanX(panX);
        panY = clampPanY(panY);
        invalidateDrawMatrix();
    }

    /**
     * Returns null in EMPTY mode, without an image, or for a recycled bitmap, which sends onDraw
     * to the placeholder branch.
     */
    protected Bitmap getBitmapForDrawing() {
        Bitmap bitmap = null;
        if (drawMode != DrawMode.EMPTY && image != null) {
            bitmap = image.getBitmap();
            if (bitmap != null && bitmap.isRecycled()) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    public CellState getCell() {
        return cell;
    }

    ImageData getImage() {
        return image;
    }

    public float getImageAspectRatio() {
        return imageAspectRatio;
    }

    /**
     * Scaled size minus one, or 0 while no image has been measured.
     */
    public float getMaxPanPositionX() {
        return Math.max(getScaledImageWidth() - 1.0F, 0.0F);
    }

    public float getMaxPanPositionY() {
        return Math.max(getScaledImageHeight() - 1.0F, 0.0F);
    }

    public float getPanPositionX() {
        return panX;
    }

    public float getPanPositionY() {
        return panY;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    /**
     * May be called off the UI thread, so all view state is touched inside the posted Runnable.
     */
    @Override
    public void imageRequestDidComplete(final ImageRequest2 request, final ImageData image, final Throwable t) {
        post(new Runnable() {
            @Override
            public void run() {
                imageRequest = null;
                // A failure sticks until setCell, and loadArtwork stops before another request.
                imageLoadFailed = (t != null);
                if (request.isCompleted()) {
                    // A resolved photo is filed under the cell's artwork URL rather than the
                    // request URL, so setCell sees the same artwork and does not reload.
                    URL url = fullSizeRequested && cell != null && cell.item != null
                            ? cell.item.getArtworkURL() : request.getUrl();
                    setImage(url, image);
                    invalidate();
                } else if (t != null) {
                    // If the full-size photo URL fails, the request falls back to the plain
                    // artwork URL, while the cell is still set.
                    if (fullSizeRequested && cell != null) {
                        requestArtwork(cell.item, getContentWidth(), getContentHeight());
                    } else {
                        // A plain-URL failure clears the image, so the placeholder is drawn.
                        setImage(request.getUrl(), null);
                        invalidate();
                    }
                }
            }
        });
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Releases the animator and its listeners so a later animateZoom starts fresh.
        cancelZoomAnimation();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Zooms about animFocus so the image point under it stays put; the ratio is taken against the
     * previous frame's zoom, so steps compose. With panX 100, focus 200 and zoom 1 to 2: sx is
     * 300, so panX becomes 400, and image x 600 minus 400 is again 200. The cell is not written
     * here, because zoomAroundPoint stored the target first.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float newZoom = ((Float) animation.getAnimatedValue());
        float ratio = newZoom / zoomFactor;
        float sx = panX + animFocusX;
        float sy = panY + animFocusY;
        zoomFactor = newZoom;
        panX = clampPanX(panX + (sx * ratio - sx));
        panY = clampPanY(panY + (ratio * sy - sy));
        invalidateDrawMatrix();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelImageRequest();
        cancelZoomAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * Skips an empty content area and otherwise starts loading lazily. Without a drawable bitmap
     * it fills the content rectangle, then draws the placeholder centred.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = Math.max(getWidth() - getPaddingRight(), left);
        int bottom = Math.max(getHeight() - getPaddingBottom(), top);

        int width = right - left;
        int height = bottom - top;
        if ((width == 0) || (height == 0)) {
            return;
        }
        loadArtwork();
        Bitmap bitmap = getBitmapForDrawing();
        if (bitmap != null) {
            updateImageMatrix();
            canvas.drawBitmap(bitmap, imageMatrix, imagePaint);
        } else {
            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRect(rect, placeholderPaint);
            if (placeholderImage != null) {
                canvas.drawBitmap(placeholderImage.getBitmap(), placeholderMatrix, imagePaint);
            }
        }
    }

    /**
     * Before the resize invalidates the geometry, records which image fraction sits at the old
     * centre, then restores it. For example, panX 200, old width 400 and scaled width 800 give
     * 0.5; at new width 600 with scaled width 1000 the pan becomes 500 - 300 = 200.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        float imageXRel = 0.0F;
        float imageYRel = 0.0F;
        boolean updatePan = false;
        if ((image != null) && baseMatrixValid) {
            imageXRel = (panX + oldw / 2) / getScaledImageWidth();
            imageYRel = (panY + oldh / 2) / getScaledImageHeight();
            updatePan = true;
        } else if (placeholderImage != null) {
            updatePan = true;
        }
        invalidateBaseMatrix();
        invalidateDrawMatrix();
        super.onSizeChanged(width, height, oldw, oldh);
        if (updatePan) {
            updateImageMatrix();
            if (cell != null) {
                setPanPosition((imageXRel * getScaledImageWidth() - width / 2),
                        (imageYRel * getScaledImageHeight() - height / 2));
            }
            updateAspectRatio();
        }
    }

    /**
     * A null cell on either side counts as zoom 1 and pan 0 when comparing transforms.
     */
    public void setCell(CellState cell) {
        boolean imageChanged;
        if ((this.cell == null) && (cell == null)) {
            imageChanged = false;
        } else {
            URL url = (cell != null) && (cell.item != null) ? cell.item.getArtworkURL() : null;
            // Checks both directions, so a URL appearing or disappearing counts as a change.
            imageChanged = ((url != null) && (!url.equals(artworkUrl))) || (
                    (artworkUrl != null) && (!artworkUrl.equals(url)));
        }

        boolean transformChanged;
        if ((this.cell == null) && (cell == null)) {
            transformChanged = false;
        } else {
            float newZoom = cell != null ? cell.zoom : 1.0F;
            float newPanX = cell != null ? cell.panX : 0.0F;
            float newPanY = cell != null ? cell.panY : 0.0F;
            float oldZoom = this.cell != null ? this.cell.zoom : 1.0F;
            float oldPanX = this.cell != null ? this.cell.panX : 0.0F;
            float oldPanY = this.cell != null ? this.cell.panY : 0.0F;
            transformChanged = (oldZoom != newZoom) || (oldPanX != newPanX) || (oldPanY != newPanY);
        }
        // Reset even when nothing changed, so the next draw may retry a failed load.
        imageLoadFailed = false;
        if ((!imageChanged) && (!transformChanged)) {
            return;
        }
        if (cell != null) {
            this.cell = new CellState(cell);
        } else {
            this.cell = null;
            image = null;
        }
        if ((drawMode == DrawMode.EMPTY) && (image != null)) {
            image = null;
        }
        // Changed artwork cancels the running request and leaves loading to the next onDraw.
        if (imageChanged) {
            if (imageRequest != null) {
                cancelImageRequest();
            }
            reloadPending = true;
        } else if ((this.cell != null) && (image == null) && (this.cell.thumbnail != null)) {
            image = new ImageData(this.cell.thumbnail);
            applyCellTransform();
            invalidateBaseMatrix();
        }
        // While a reload is pending, setImage applies the transform once the new image arrives.
        if (transformChanged && (!reloadPending)) {
            applyCellTransform();
        }
        invalidate();
    }

    /**
     * Stores the image with the URL used for change detection. It then marks both matrices stale
     * and reapplies the cell's zoom and pan to the new image size.
     */
    private void setImage(URL url, ImageData image) {
        this.image = image;
        artworkUrl = url;
        invalidateBaseMatrix();
        invalidateDrawMatrix();

        applyCellTransform();
        updateAspectRatio();
    }

    public void setDrawMode(DrawMode drawMode) {
        if (this.drawMode != drawMode) {
            this.drawMode = drawMode;
            invalidate();
        }
    }

    public void setImageAspectRatioChangeListener(AspectRatioListener listener) {
        aspectRatioListener = listener;
    }

    /**
     * Clamps the target and returns true only if the pan moved. Fractions are written to the cell
     * only once the image is measured, and then a cell must be set.
     */
    public boolean setPanPosition(float panX2, float panY2) {
        panX2 = clampPanX(panX2);
        panY2 = clampPanY(panY2);
        if ((panX2 != panX) || (panY2 != panY)) {
            panX = panX2;
            panY = panY2;
            if ((getScaledImageWidth() > 0.0F) && (getScaledImageHeight() > 0.0F)) {
                cell.panX = toCellFractionX(panX, zoomFactor);
                cell.panY = toCellFractionY(panY, zoomFactor);
            }
            invalidateDrawMatrix();
            invalidate();
            return true;
        }
        return false;
    }

    public void setZoomFactor(float scale) {
        setZoomFactorAnimated(scale, false);
    }

    /**
     * The upper bound is applied last, so an image narrower than the content gives a negative pan:
     * scaled 300, content 400 gives -100. updateImageMatrix centres that axis and ignores the pan.
     */
    private float clampPanX(float panX) {
        panX = Math.max(panX, 0.0F);
        int width = getContentWidth();
        float scaledImageWidth = getScaledImageWidth();
        panX = Math.min(panX, scaledImageWidth - width);
        return panX;
    }

    private float clampPanY(float panY) {
        panY = Math.max(panY, 0.0F);
        int height = getContentHeight();
        float scaledImageHeight = getScaledImageHeight();
        panY = Math.min(panY, scaledImageHeight - height);
        return panY;
    }

    /**
     * Runs for 200 ms from the current zoom to the target; this view receives both frame updates
     * and the end event.
     */
    private void animateZoom(float newZoom, float centerX, float centerY) {
        cancelZoomAnimation();

        animFocusX = centerX;
        animFocusY = centerY;
        zoomAnimator = ValueAnimator.ofFloat(new float[]{zoomFactor, newZoom});
        zoomAnimator.setDuration(200L);
        zoomAnimator.addUpdateListener(this);
        zoomAnimator.addListener(this);
        zoomAnimator.start();
    }

    private void cancelZoomAnimation() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator.removeListener(this);
            zoomAnimator.removeUpdateListener(this);
            zoomAnimator = null;
        }
    }

    /**
     * Inverse of the pan mapping: with pan 200, content 400 and base 400 at zoom 2, (200 + 200) /
     * 800 = 0.5. Returns 0 while no image is measured.
     */
    private float toCellFractionX(float pixelPos, float scale) {
        computeBaseMatrix();
        float scaledWidth = baseImageWidth * scale;
        float fraction = 0.0F;
        if (scaledWidth > 0.0F) {
            fraction = (pixelPos + getContentWidth() / 2) / scaledWidth;
        }
        return fraction;
    }

    private float toCellFractionY(float pixelPos, float scale) {
        computeBaseMatrix();
        float scaledHeight = baseImageHeight * scale;
        float fraction = 0.0F;
        if (scaledHeight > 0.0F) {
            fraction = (pixelPos + getContentHeight() / 2) / scaledHeight;
        }
        return fraction;
    }

    public void setZoomFactorAnimated(float scale, boolean animate) {
        zoomAroundPoint(scale, getContentWidth() / 2, getContentHeight()/ 2, animate);
    }

    /**
     * Keeps the image point under the focus fixed: from zoom 1 to 2 with panX 100 and focus 200,
     * sx is 300, so dx is 300 and panX becomes 400. Nothing happens when the clamped zoom equals
     * the current one, such as asking for 6 at zoom 4. A cell must be set.
     */
    public void zoomAroundPoint(float scale, float focusX, float focusY, boolean animate) {
        // Zoom is limited to the range 1..4
        float newZoom = Math.min(4.0F, Math.max(1.0F, scale));
        float ratio = newZoom / zoomFactor;

        float sx = panX + focusX;
        float sy = panY + focusY;
        float dx = sx * ratio - sx;
        float dy = ratio * sy - sy;
        if (zoomFactor != newZoom) {
            CellState cell =  this.cell;
            // The animated path writes the target zoom and pan to the cell at once, and the
            // animator moves the view's own values frame by frame.
            if (animate) {
                float panXPixels = clampPanX(panX + dx);
                float panYPixels = clampPanY(panY + dy);
                cell.zoom = newZoom;
                cell.panX = toCellFractionX(panXPixels, newZoom);
                cell.panY = toCellFractionY(panYPixels, newZoom);
                animateZoom(newZoom, focusX, focusY);
            } else {
                zoomFactor = newZoom;
                panX = clampPanX(panX + dx);
                panY = clampPanY(panY + dy);
                cell.zoom = newZoom;
                cell.panX = toCellFractionX(panX, zoomFactor);
                cell.panY = toCellFractionY(panY, zoomFactor);
                invalidateDrawMatrix();
                invalidate();
            }
        }
    }


    /**
     * fitScale still passes the 1..4 clamp, so 0.8 becomes 1.
     */
    public void resetZoom(boolean animate) {
        setZoomFactorAnimated(fitScale, animate);
    }


    /**
     * imageRequest keeps its value here; only imageRequestDidComplete sets it to null.
     */
    public void cancelImageRequest() {
        if (imageRequest != null) {
            ImageManager.getInstance().cancelRequest(imageRequest);
        }
    }

    /**
     * A synchronous exception from fetchPhotoUrl falls back to a direct request at the same size;
     * otherwise ArtworkLoadCallback receives the result.
     */
    private void loadArtworkAsync(final MediaItem item, final int width, final int height) {
        try {
            item.fetchPhotoUrl(-1, width, height, new ArtworkLoadCallback(this, width, height, item));
        } catch (Exception e) {
            requestArtwork(item, width, height);
        }
    }

    /**
     * Clears fullSizeRequested, so completion files the image under the request URL and an error
     * clears the image instead of retrying.
     */
    private void requestArtwork(MediaItem item, int width, int height) {
        ImageOptions opts = new ImageOptions();
        opts.setQuality(5);
        opts.setMode(0);
        opts.setSampleSize(1);
        opts.setRotate(false);
        opts.setCacheResult(true);
        fullSizeRequested = false;
        imageRequest = ImageManager.getInstance().
                requestImage(item.getArtworkURL(), width, height, 1, opts, this);
    }

    /**
     * Carries the view and the requested size across the URL resolve. onResult hands the result to
     * the UI thread through post.
     */
    static final class ArtworkLoadCallback implements MediaItem.ResolveCallback {
        final StickeredPhotoCellView view;
        final int width;
        final int height;
        final MediaItem item;

        ArtworkLoadCallback(StickeredPhotoCellView view, int width, int height, MediaItem item) {
            this.view = view;
            this.width = width;
            this.height = height;
            this.item = item;
        }

        @Override
        public void onResult(MediaItem item, MediaItem.ResolvedUrl result, Exception e) {
            this.view.post(new ArtworkResultRunnable(this, e, result));
        }

        static final class ArtworkResultRunnable implements Runnable {
            final ArtworkLoadCallback callback;
            final Exception exception;
            final MediaItem.ResolvedUrl result;

            ArtworkResultRunnable(ArtworkLoadCallback callback, Exception exception, MediaItem.ResolvedUrl result) {
                this.callback = callback;
                this.exception = exception;
                this.result = result;
            }

            /**
             * Drops the result if the view's cell now shows other artwork. On success it requests
             * the resolved URL and marks fullSizeRequested; on failure it falls back to the plain
             * artwork request.
             */
            @Override
            public void run() {
                CellState current = callback.view.cell;
                URL currentUrl = (current != null) && (current.item != null)
                        ? current.item.getArtworkURL() : null;
                if ((currentUrl == null) || (!currentUrl.equals(callback.item.getArtworkURL()))) {
                    return;
                }
                if (exception == null) {
                    URL url = result.getUrl();
                    ImageOptions opts = new ImageOptions();
                    opts.setQuality(4);
                    opts.setMode(1);
                    opts.setSampleSize(0);
                    opts.setRotate(false);
                    opts.setCacheResult(true);
                    callback.view.fullSizeRequested = true;
                    callback.view.imageRequest = ImageManager.getInstance().requestImage(
                            url, callback.width, callback.height, 1, opts, callback.view);
                } else {
                    callback.view.requestArtwork(callback.item, callback.width, callback.height);
                }
            }
        }
    }
}
