/*
 * Shows one collage cell's photo with pan, zoom, rounded corners, a drop-target overlay and a
 * placeholder, and keeps the cell's zoom and center in step with what is shown. onDraw drives the
 * work lazily: loadImageIfNeeded starts a request for the cell's media item, computeBaseScale fits
 * the image to the content area, and updateDrawMatrix adds zoom and pan. The dirty flags let
 * setters simply invalidate. Image results come through imageRequestDidComplete, are posted to the
 * UI thread, and pass through setImage, which re-applies the cell's stored zoom and center. Zoom
 * and pan changes are written back into the view's cell, and an optional background smart crop
 * pans to a detected region.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.util.URL;

public final class PhotoCollageCellView extends View
  implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, ImageRequestListener
{
  /**
   * The pan position, together with panX, is the offset in scaled-image pixels from the image's
   * edge to the content area's edge. When the image is smaller than the content area, clamping can
   * make it negative; updateDrawMatrix then centers the image and ignores the pan.
   */
  private float panY;
  /**
   * Anchor in content coordinates, kept for the running zoom animation so every frame zooms around
   * the same point.
   */
  private float zoomAnchorX;
  private float zoomAnchorY;
  private ValueAnimator zoomAnimator;
  private RectF smartCropRect;
  /**
   * Set by requestSmartCrop. The crop only starts in the next updateDrawMatrix that has an image,
   * because it needs the content size for the aspect ratio.
   */
  private boolean smartCropPending;
  private AsyncTask<Void, Void, Rect> smartCropTask;
  /**
   * Every panTo call clears this, so a crop that finishes after any pan no longer moves the view.
   */
  private boolean applySmartCropResult;
  private SmartCropListener smartCropListener;
  private PhotoCollageCell cell;
  private boolean showEditButton;
  /**
   * Package-visible so ArtworkLoadRunnable can store the resolved-URL request; a non-null value
   * stops loadImageIfNeeded from starting another request.
   */
  ImageRequest2 imageRequest;
  /**
   * Set when the cell's artwork URL changes, so that a new load starts even though the old image
   * is still present.
   */
  private boolean needsImageLoad;
  private ImageData image;
  private URL imageURL;
  /**
   * After a failure, loadImageIfNeeded makes no new request until setCell clears this flag.
   */
  private boolean imageRequestFailed;
  boolean loadingResolvedArtwork;
  private DrawMode drawMode;
  private float cornerRadius;
  /**
   * Built lazily in onDraw at the content size; it is dropped whenever the size or the corner
   * radius changes.
   */
  private Bitmap cornerMask;
  private float panX;
  private Paint bitmapPaint = new Paint(6);
  private Matrix drawMatrix;
  /**
   * When false, updateDrawMatrix must rebuild drawMatrix and placeholderMatrix before anything is
   * drawn.
   */
  private boolean drawMatrixValid;
  /**
   * Maps image pixels into the content area at zoom 1; smart crop rectangles are also mapped
   * through it.
   */
  private Matrix baseMatrix;
  private float baseImageWidth;
  private float baseImageHeight;
  /**
   * The zoom at which the fitted image covers the whole content area; resetZoom goes to this
   * value.
   */
  private float fillZoomFactor;
  private boolean baseScaleValid;
  /**
   * Multiplier on the fitted image size; setZoom keeps it between 1 and 4.
   */
  private float zoomFactor;
  private Paint dropTargetPaint;
  private int dropTargetFillColor;
  private int dropTargetStrokeColor;
  private final Paint placeholderBackgroundPaint;
  private ImageData placeholderImage;
  private Matrix placeholderMatrix;
  private Paint maskPaint;
  private Matrix maskMatrix;
  
  public PhotoCollageCellView(Context context)
  {
    this(context, null);
  }
  
  public PhotoCollageCellView(Context context, AttributeSet attributeSet)
  {
    this(context, attributeSet, 0);
  }
  
  public PhotoCollageCellView(Context context, AttributeSet attributeSet, int defStyleAttr)
  {
    super(context, attributeSet, defStyleAttr);
    bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    drawMatrix = new Matrix();
    drawMatrixValid = true;
    baseMatrix = new Matrix();
    baseImageWidth = 0.0F;
    baseImageHeight = 0.0F;
    fillZoomFactor = 1.0F;
    baseScaleValid = true;
    zoomFactor = 1.0F;
    Resources resources = getResources();
    // Dash and gap are each 1.2 times the stroke width.
    float strokeWidth = TypedValue.applyDimension(3, 2.0F, resources.getDisplayMetrics());
    float dashLength = 1.2F * strokeWidth;
    dropTargetPaint = new Paint(4);
    dropTargetPaint.setStrokeWidth(strokeWidth);
    dropTargetPaint.setPathEffect(new DashPathEffect(new float[] { dashLength, dashLength }, 0.0F));
    dropTargetFillColor = Color.argb(127, 0, 0, 0);
    dropTargetStrokeColor = ResourcesCompat.getColor(resources, R.color.accent_on_dark, context.getTheme());
    placeholderBackgroundPaint = new Paint(5);
    placeholderBackgroundPaint.setStyle(Paint.Style.FILL);
    placeholderBackgroundPaint.setColor(ResourcesCompat.getColor(resources, R.color.grey_999, context.getTheme()));
    placeholderImage = new ImageData(BitmapFactory.decodeResource(resources, R.drawable.collage_placeholder));
    placeholderMatrix = new Matrix();
    maskPaint = new Paint(5);
    // DST_IN keeps what is already drawn only where the mask is opaque, so drawing the mask after
    // the photo trims the photo to rounded corners.
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    maskMatrix = new Matrix();
    setWillNotCacheDrawing(true);
    setDrawingCacheEnabled(false);
    setLayerType(2, dropTargetPaint);
  }
  
  private void markMatrixDirty()
  {
    drawMatrixValid = false;
  }
  
  private void invalidateBaseScale()
  {
    baseScaleValid = false;
  }
  
  /**
   * Called from every onDraw. It starts at most one request at a time, and when the view has no
   * image yet it first shows a cached copy if one exists.
   */
  private void loadImageIfNeeded()
  {
    if ((imageRequest == null) && ((image == null) || (needsImageLoad)))
    {
      MediaItem item;
      if (cell != null) {
        item = cell.item;
      } else {
        item = null;
      }
      // Cleared before the early returns, so a single reload request is consumed once rather than
      // on every draw.
      needsImageLoad = false;
      if (item != null)
      {
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        if (image == null)
        {
          // The cache lookup caps each side at 512, so a smaller cached version can be shown while
          // the full-size request below runs.
          ImageData cachedImage = ImageManager.getInstance().getCachedImage(item.getArtworkURL(), Math.min(contentWidth, 512), Math.min(contentHeight, 512), 3);
          if (cachedImage != null) {
            setImage(item.getArtworkURL(), cachedImage);
          }
        }
        if (imageRequestFailed) {
          return;
        }
        // Large cells load through the resolved artwork URL, small ones directly
        if (Math.max(contentWidth, contentHeight) > 512) {
          // Example: a 600x300 content area has a larger side of 600, above 512, so it goes
          // through fetchPhotoUrl; a 400x400 area requests the artwork URL directly.
          requestResolvedArtwork(item, contentWidth, contentHeight);
        } else {
          requestArtworkImage(item, contentWidth, contentHeight);
        }
      }
    }
  }
  
  private int getContentHeight()
  {
    // Clamped to 0 when the padding exceeds the view height, so later divisions and comparisons
    // never see a negative size.
    return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
  }
  
  private int getContentWidth()
  {
    return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
  }
  
  private float getScaledImageHeight()
  {
    computeBaseScale();
    return baseImageHeight * zoomFactor;
  }
  
  private float getScaledImageWidth()
  {
    computeBaseScale();
    return baseImageWidth * zoomFactor;
  }
  
  /**
   * Fits the image into the content area using the image's own transform and records the fitted
   * size. Without an image both sizes stay 0, so the scaled sizes, pan limits and computed centers
   * also come out as 0.
   */
  private void computeBaseScale()
  {
    if (!baseScaleValid)
    {
      baseImageWidth = 0.0F;
      baseImageHeight = 0.0F;
      if (image != null)
      {
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        baseMatrix = image.getTransformMatrix(contentWidth, contentHeight, 2);
        RectF bounds = new RectF(0.0F, 0.0F, image.getWidth(), image.getHeight());
        baseMatrix.mapRect(bounds);
        baseImageWidth = bounds.width();
        baseImageHeight = bounds.height();
        // Example: a fitted size of 400x200 in a 400x400 area gives max(1.0, 2.0) = 2.0, the zoom
        // at which the height also fills the area.
        fillZoomFactor = Math.max(contentWidth / baseImageWidth, contentHeight / baseImageHeight);
      }
      baseScaleValid = true;
    }
  }
  
  private void updateDrawMatrix()
  {
    if (!drawMatrixValid)
    {
      computeBaseScale();
      drawMatrix.reset();
      placeholderMatrix.reset();
      if (image != null)
      {
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        // Works on a fresh copy, so the zoom scaling does not change baseMatrix, which smart crop
        // mapping still reads.
        drawMatrix = new Matrix(baseMatrix);
        drawMatrix.postScale(zoomFactor, zoomFactor);
        float scaledWidth = baseImageWidth * zoomFactor;
        float scaledHeight = baseImageHeight * zoomFactor;
        float width = contentWidth;
        // An image smaller than the cell is centered, a larger one follows the pan position
        float dx = scaledWidth <= width ? (width - scaledWidth) / 2.0F : -panX;
        float height = contentHeight;
        float dy = scaledHeight <= height ? (height - scaledHeight) / 2.0F : -panY;
        drawMatrix.postTranslate(dx, dy);
        // Started here because both the image and the content size are now known.
        if (smartCropPending) {
          startSmartCrop(width, height);
        }
      }
      else if (placeholderImage != null)
      {
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        int placeholderWidth = placeholderImage.getWidth();
        int placeholderHeight = placeholderImage.getHeight();
        // Integer division centers the placeholder at its natural size without scaling it.
        float dx = (contentWidth - placeholderWidth) / 2;
        float dy = (contentHeight - placeholderHeight) / 2;
        placeholderMatrix.postTranslate(dx, dy);
      }
      drawMatrixValid = true;
    }
  }
  
  /**
   * Brings zoomFactor and the pan into line with the cell's stored zoom and center, after a new
   * image or a changed cell. It first zooms around the current view center, rescaling the pan,
   * then replaces the pan with the one derived from cell.centerX and centerY, which are fractions
   * of the scaled image size at the view center.
   */
  private void applyCellTransform()
  {
    float scale = 1.0F;
    // The zoom is clamped to the range 1 to 4, the same range setZoom uses.
    float zoom = cell != null ? Math.min(4.0F, Math.max(1.0F, cell.zoom)) : 1.0F;
    float halfWidth = getContentWidth() / 2;
    float halfHeight = getContentHeight() / 2;
    if (cell != null) {
      scale = cell.zoom / zoomFactor;
    }
    float anchorX = panX + halfWidth;
    float anchorY = panY + halfHeight;
    zoomFactor = zoom;
    markMatrixDirty();
    updateDrawMatrix();
    panX = clampPanX(panX + (anchorX * scale - anchorX));
    panY = clampPanY(panY + (scale * anchorY - anchorY));
    markMatrixDirty();
    updateDrawMatrix();
    float relativeX = cell != null ? cell.centerX : 0.0F;
    float relativeY = cell != null ? cell.centerY : 0.0F;
    // Example: centerX 0.5, scaled width 800 and content width 400 give 0.5 * 800 - 200 = 200, so
    // the middle of the image lands in the middle of the cell.
    float newPanX = clampPanX(relativeX * getScaledImageWidth() - getContentWidth() / 2);
    float newPanY = clampPanY(relativeY * getScaledImageHeight() - getContentHeight() / 2);
    panX = newPanX;
    panY = newPanY;
    // Only marks the matrix as dirty; the next draw rebuilds it.
    markMatrixDirty();
  }
  
  protected Bitmap getBitmapForDrawing()
  {
    // Returning null makes onDraw draw the placeholder: this happens in EMPTY mode, with no image,
    // or when the bitmap is missing or recycled.
    if ((drawMode == DrawMode.EMPTY) || (image == null)) {
      return null;
    }
    Bitmap bitmap = image.getBitmap();
    if ((bitmap == null) || (bitmap.isRecycled())) {
      return null;
    }
    return bitmap;
  }
  
  public PhotoCollageCell getCell()
  {
    return cell;
  }
  
  ImageData getImage()
  {
    return image;
  }
  
  public float getMaxPanPositionX()
  {
    // Zero when there is no image, because the scaled width is then 0.
    return Math.max(getScaledImageWidth() - 1.0F, 0.0F);
  }
  
  public float getMaxPanPositionY()
  {
    return Math.max(getScaledImageHeight() - 1.0F, 0.0F);
  }
  
  public float getPanPositionX()
  {
    return panX;
  }
  
  public float getPanPositionY()
  {
    return panY;
  }
  
  public boolean getShowEditButton()
  {
    return showEditButton;
  }
  
  public float getZoomFactor()
  {
    return zoomFactor;
  }
  
  @Override
  public void imageRequestDidComplete(final ImageRequest2 request, final ImageData result, final Throwable error)
  {
    // All handling is posted to the view, so state changes and invalidation happen on its UI
    // thread.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        // Cleared first so that loadImageIfNeeded, or the fallback below, can start a new request.
        PhotoCollageCellView.this.imageRequest = null;
        PhotoCollageCellView.this.imageRequestFailed = error != null;
        // A completed request is applied even if an error was reported. Otherwise an error either
        // retries with the plain artwork URL or clears the image.
        if (request.isCompleted())
        {
          PhotoCollageCellView.this.setImage(request.getUrl(), result);
          PhotoCollageCellView.this.invalidate();
        }
        else if (error != null)
        {
          if ((PhotoCollageCellView.this.loadingResolvedArtwork) && (PhotoCollageCellView.this.cell != null))
          {
            // The resolved URL failed, fall back to the plain artwork URL
            PhotoCollageCellView view = PhotoCollageCellView.this;
            // Only reached while cell is still set; a view whose cell was cleared while the request
            // ran takes the branch below instead.
            startArtworkImageRequest(view, view.cell.item, PhotoCollageCellView.this.getContentWidth(), PhotoCollageCellView.this.getContentHeight());
          }
          else
          {
            // A null image resets the fitted size to 0 and re-applies the transform, so the
            // placeholder is drawn.
            PhotoCollageCellView.this.setImage(request.getUrl(), null);
            PhotoCollageCellView.this.invalidate();
          }
        }
      }
    });
  }
  
  @Override
  public void onAnimationCancel(Animator animator) {}
  
  @Override
  public void onAnimationEnd(Animator animator)
  {
    // Detaches the listeners and clears zoomAnimator, so the next animateZoom starts from a clean
    // state.
    cancelAnimation();
  }
  
  @Override
  public void onAnimationRepeat(Animator animator) {}
  
  @Override
  public void onAnimationStart(Animator animator) {}
  
  /**
   * Each frame rescales the pan so that the image point under the anchor stays fixed. Example:
   * zoom goes from 1 to 2 with anchorX 200 and panX 0; the point moves from 200 to 400, so panX
   * becomes 200 (before clamping).
   */
  @Override
  public void onAnimationUpdate(ValueAnimator animator)
  {
    float value = (Float)animator.getAnimatedValue();
    float scale = value / zoomFactor;
    float currentPanX = panX;
    float anchorX = zoomAnchorX + currentPanX;
    float anchorY = panY + zoomAnchorY;
    zoomFactor = value;
    panX = clampPanX(currentPanX + (anchorX * scale - anchorX));
    panY = clampPanY(panY + (scale * anchorY - anchorY));
    markMatrixDirty();
    invalidate();
  }
  
  @Override
  protected void onDetachedFromWindow()
  {
    // Stops the image request, the zoom animation and the crop task, so none of them keeps driving
    // a view that is no longer attached.
    cancelImageRequest();
    cancelAnimation();
    cancelSmartCrop();
    super.onDetachedFromWindow();
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    int left = getPaddingLeft();
    int top = getPaddingTop();
    int right = Math.max(getWidth() - getPaddingRight(), left);
    int bottom = Math.max(getHeight() - getPaddingBottom(), top);
    int width = right - left;
    int height = bottom - top;
    // Loading and matrix work only happen when the content area is non-empty, which avoids fitting
    // the image to a zero size.
    if ((width != 0) && (height != 0))
    {
      loadImageIfNeeded();
      updateDrawMatrix();
      if ((cornerMask == null) && (cornerRadius > 0.0F)) {
        cornerMask = CollageRenderUtils.createRoundedMask(width, height, cornerRadius);
      }
      Bitmap bitmap = getBitmapForDrawing();
      if (bitmap != null)
      {
        canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);
        if (cornerMask != null) {
          canvas.drawBitmap(cornerMask, maskMatrix, maskPaint);
        }
        if (drawMode == DrawMode.DROP_TARGET)
        {
          // The overlay is a translucent fill plus a dashed accent outline, inset by half the
          // stroke width so the stroke stays inside the content bounds.
          RectF rect = new RectF(left, top, right, bottom);
          float inset = dropTargetPaint.getStrokeWidth() / 2.0F;
          rect.inset(inset, inset);
          dropTargetPaint.setStyle(Paint.Style.FILL);
          dropTargetPaint.setColor(dropTargetFillColor);
          if (cornerMask != null) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, dropTargetPaint);
          } else {
            canvas.drawRect(rect, dropTargetPaint);
          }
          dropTargetPaint.setStyle(Paint.Style.STROKE);
          dropTargetPaint.setColor(dropTargetStrokeColor);
          if (cornerMask != null) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, dropTargetPaint);
          } else {
            canvas.drawRect(rect, dropTargetPaint);
          }
        }
        if (showEditButton)
        {
          Drawable editIcon = getResources().getDrawable(R.drawable.icn_edit, null);
          // Places the edit icon 12 pixels in from the top-right corner of the content area.
          top += 12;
          right -= 12;
          editIcon.setBounds(right - editIcon.getIntrinsicWidth(), top, right, editIcon.getIntrinsicHeight() + top);
          editIcon.draw(canvas);
        }
      }
      else
      {
        RectF rect = new RectF(left, top, right, bottom);
        if (cornerMask != null) {
          canvas.drawRoundRect(rect, cornerRadius, cornerRadius, placeholderBackgroundPaint);
        } else {
          canvas.drawRect(rect, placeholderBackgroundPaint);
        }
        if (placeholderImage != null) {
          canvas.drawBitmap(placeholderImage.getBitmap(), placeholderMatrix, bitmapPaint);
        }
      }
    }
  }
  
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    // The mask depends on the size, so it is rebuilt on the next draw.
    cornerMask = null;
    float relativeY = 0.0F;
    float relativeX;
    boolean restorePan;
    if ((image != null) && (baseScaleValid))
    {
      // Records which fraction of the scaled image sat at the old view center. Example: panX 100
      // with an old width of 400 and a scaled width of 800 gives (100 + 200) / 800 = 0.375.
      relativeX = (panX + oldWidth / 2) / getScaledImageWidth();
      relativeY = (panY + oldHeight / 2) / getScaledImageHeight();
      restorePan = true;
    }
    else
    {
      restorePan = false;
      relativeX = 0.0F;
    }
    // The base fit depends on the content size, so it must be recomputed before the pan is
    // restored.
    invalidateBaseScale();
    markMatrixDirty();
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (restorePan)
    {
      updateDrawMatrix();
      // Puts the same image fraction at the new center; panTo also writes that center back into
      // the cell.
      panTo(relativeX * getScaledImageWidth() - width / 2, relativeY * getScaledImageHeight() - height / 2);
    }
  }
  
  /**
   * Compares the new cell's artwork URL and transform with the current state. A changed URL
   * schedules a reload; a changed transform alone is re-applied to the current image.
   */
  public void setCell(PhotoCollageCell newCell)
  {
    boolean urlChanged;
    if ((cell != null) || (newCell != null))
    {
      MediaItem item;
      URL artworkURL;
      if ((newCell != null) && ((item = newCell.item) != null)) {
        artworkURL = item.getArtworkURL();
      } else {
        artworkURL = null;
      }
      // A non-null URL that differs from imageURL counts as a change. A null or equal URL counts
      // as a change only if an image URL is set and differs from it.
      if ((artworkURL == null) || (artworkURL.equals(imageURL))) {
        urlChanged = (imageURL != null) && (!imageURL.equals(artworkURL));
      } else {
        urlChanged = true;
      }
    }
    else
    {
      urlChanged = false;
    }
    PhotoCollageCell oldCell = cell;
    boolean transformChanged;
    if ((oldCell != null) || (newCell != null))
    {
      float newZoom = newCell != null ? newCell.zoom : 1.0F;
      float newCenterX = newCell != null ? newCell.centerX : 0.0F;
      float newCenterY = newCell != null ? newCell.centerY : 0.0F;
      float oldZoom = oldCell != null ? oldCell.zoom : 1.0F;
      float oldCenterX = oldCell != null ? oldCell.centerX : 0.0F;
      float oldCenterY = oldCell != null ? oldCell.centerY : 0.0F;
      transformChanged = (oldZoom != newZoom) || (oldCenterX != newCenterX) || (oldCenterY != newCenterY);
    }
    else
    {
      transformChanged = false;
    }
    // Reset even when nothing else changed, so the next draw may try the load again.
    imageRequestFailed = false;
    if ((!urlChanged) && (!transformChanged)) {
      return;
    }
    if (newCell != null)
    {
      // Stores a new PhotoCollageCell built from newCell; later zoom and pan writes go to that
      // object.
      cell = new PhotoCollageCell(newCell);
    }
    else
    {
      cell = null;
      image = null;
    }
    if ((drawMode == DrawMode.EMPTY) && (image != null)) {
      image = null;
    }
    if (urlChanged)
    {
      if (imageRequest != null) {
        cancelImageRequest();
      }
      needsImageLoad = true;
    }
    // When a reload is pending, setImage applies the transform once the new image arrives.
    if ((transformChanged) && (!needsImageLoad)) {
      applyCellTransform();
    }
    invalidate();
  }
  
  public void setCornerRadius(float radius)
  {
    if (cornerRadius != radius)
    {
      // Negative radii are stored as 0, which disables the mask.
      cornerRadius = Math.max(radius, 0.0F);
      cornerMask = null;
      invalidate();
    }
  }
  
  public void setDrawMode(DrawMode mode)
  {
    if (drawMode != mode)
    {
      drawMode = mode;
      invalidate();
    }
  }
  
  public void setShowEditButton(boolean show)
  {
    if (showEditButton != show)
    {
      showEditButton = show;
      invalidate();
    }
  }
  
  public void setSmartCropListener(SmartCropListener listener)
  {
    smartCropListener = listener;
  }
  
  public void setZoomFactor(float zoom)
  {
    setZoom(zoom, false);
  }
  
  /**
   * Reverses the pan formula used in applyCellTransform. Example: panX 200, content width 400 and
   * a scaled width of 800 give (200 + 200) / 800 = 0.5.
   */
  private float computeCenterX(float positionX, float zoom)
  {
    computeBaseScale();
    float scaledWidth = baseImageWidth * zoom;
    if (scaledWidth > 0.0F) {
      return (positionX + getContentWidth() / 2) / scaledWidth;
    }
    return 0.0F;
  }
  
  private float computeCenterY(float positionY, float zoom)
  {
    computeBaseScale();
    float scaledHeight = baseImageHeight * zoom;
    if (scaledHeight > 0.0F) {
      return (positionY + getContentHeight() / 2) / scaledHeight;
    }
    return 0.0F;
  }
  
  public void requestSmartCrop()
  {
    smartCropPending = true;
    invalidateBaseScale();
    markMatrixDirty();
    invalidate();
  }
  
  /**
   * Returns true only if the clamped position differs from the current one. It writes the new
   * center into the cell, so a cell must already be set.
   */
  public boolean panTo(float x, float y)
  {
    applySmartCropResult = false;
    float clampedX = clampPanX(x);
    float clampedY = clampPanY(y);
    if ((clampedX == panX) && (clampedY == panY)) {
      return false;
    }
    panX = clampedX;
    panY = clampedY;
    cell.centerX = computeCenterX(clampedX, zoomFactor);
    cell.centerY = computeCenterY(panY, zoomFactor);
    markMatrixDirty();
    invalidate();
    return true;
  }
  
  private void cancelSmartCrop()
  {
    AsyncTask<Void, Void, Rect> task = smartCropTask;
    if (task != null)
    {
      task.cancel(true);
      smartCropTask = null;
    }
  }
  
  private void cancelAnimation()
  {
    ValueAnimator animator = zoomAnimator;
    if (animator != null)
    {
      animator.cancel();
      animator.removeListener(this);
      animator.removeUpdateListener(this);
      zoomAnimator = null;
    }
  }
  
  /**
   * The resolved URL arrives in ArtworkLoadListener, which posts ArtworkLoadRunnable to this view.
   * If fetchPhotoUrl throws, the plain artwork is requested immediately instead.
   */
  private void requestResolvedArtwork(MediaItem item, int width, int height)
  {
    try
    {
      item.fetchPhotoUrl(-1, width, height, new ArtworkLoadListener(this, width, height, item));
    }
    catch (Exception e)
    {
      requestArtworkImage(item, width, height);
    }
  }
  
  private float clampPanY(float y)
  {
    if (y < 0.0F) {
      y = 0.0F;
    }
    int contentHeight = getContentHeight();
    float scaledImageHeight = getScaledImageHeight();
    float height = contentHeight;
    // Example: content height 400, scaled height 600 and y = 300 give 300 + 400 > 600, so the
    // result is 200, the bottom edge.
    return y + height > scaledImageHeight ? scaledImageHeight - height : y;
  }
  
  private void startSmartCrop(float width, float height)
  {
    smartCropPending = false;
    applySmartCropResult = true;
    // Uses the content aspect ratio so that the crop region matches the cell's shape.
    final float aspectRatio = width / height;
    SmartCropListener listener = smartCropListener;
    if (listener != null) {
      listener.onCropStarted();
    }
    (smartCropTask = new AsyncTask<Void, Void, Rect>()
    {
      @Override
      protected Rect doInBackground(Void... params)
      {
        Rect rect = null;
        try
        {
          // Runs PhotoUtils.smartCrop off the UI thread; any exception, or a cancellation, gives a
          // null result.
          Rect cropRect = new PhotoUtils(PhotoCollageCellView.this.image.getBitmap()).smartCrop(aspectRatio, true);
          if (!isCancelled()) {
            rect = cropRect;
          }
        }
        catch (Exception e) {}
        return rect;
      }
      
      @Override
      protected void onPostExecute(Rect rect)
      {
        if (rect == null) {
          return;
        }
        // onPostExecute runs on the UI thread. It first pans to the crop, then resets the zoom to
        // the fill factor.
        PhotoCollageCellView.this.applySmartCropRect(rect);
        PhotoCollageCellView.this.resetZoom(false);
      }
    }).execute(new Void[0]);
  }
  
  /**
   * Static entry point that lets ArtworkLoadRunnable and the failure fallback reach the private
   * requestArtworkImage.
   */
  static void startArtworkImageRequest(PhotoCollageCellView view, MediaItem item, int width, int height)
  {
    view.requestArtworkImage(item, width, height);
  }
  
  public void setZoom(float zoom, boolean animated)
  {
    setZoom(zoom, getContentWidth() / 2, getContentHeight() / 2, animated);
  }
  
  public void setZoom(float zoom, float anchorX, float anchorY, boolean animated)
  {
    // Clamps the zoom to the range 1 to 4; for example, 6 becomes 4 and 0.5 becomes 1.
    float newZoom = Math.min(4.0F, Math.max(1.0F, zoom));
    float currentZoom = zoomFactor;
    float scale = newZoom / currentZoom;
    float currentPanX = panX;
    float pointX = currentPanX + anchorX;
    float pointY = panY + anchorY;
    float deltaX = pointX * scale - pointX;
    float deltaY = scale * pointY - pointY;
    if (currentZoom != newZoom)
    {
      if (animated)
      {
        // The animated path writes the final zoom and center into the cell at once, while the
        // animation moves the view there frame by frame.
        float targetPanX = clampPanX(currentPanX + deltaX);
        float targetPanY = clampPanY(panY + deltaY);
        PhotoCollageCell currentCell = cell;
        currentCell.zoom = newZoom;
        currentCell.centerX = computeCenterX(targetPanX, newZoom);
        cell.centerY = computeCenterY(targetPanY, newZoom);
        animateZoom(newZoom, anchorX, anchorY);
      }
      else
      {
        zoomFactor = newZoom;
        panX = clampPanX(currentPanX + deltaX);
        panY = clampPanY(panY + deltaY);
        PhotoCollageCell currentCell = cell;
        currentCell.zoom = newZoom;
        currentCell.centerX = computeCenterX(panX, zoomFactor);
        cell.centerY = computeCenterY(panY, zoomFactor);
        markMatrixDirty();
        invalidate();
      }
    }
  }
  
  public void resetZoom(boolean animated)
  {
    setZoom(fillZoomFactor, animated);
  }
  
  public void cancelImageRequest()
  {
    if (imageRequest != null) {
      ImageManager.getInstance().cancelRequest(imageRequest);
    }
  }
  
  private void requestArtworkImage(MediaItem item, int width, int height)
  {
    ImageOptions imageOptions = new ImageOptions();
    imageOptions.setQuality(5);
    imageOptions.setMode(0);
    imageOptions.setSampleSize(1);
    imageOptions.setRotate(false);
    imageOptions.setCacheResult(true);
    URL url = resolveDeviceArtworkURL(item.getArtworkURL());
    // Cleared so that a failure of this request clears the image instead of retrying the same URL.
    loadingResolvedArtwork = false;
    imageRequest = ImageManager.getInstance().requestImage(url, width, height, 2, imageOptions, this);
  }
  
  private static URL resolveDeviceArtworkURL(URL url)
  {
    // If the URL belongs to a known device, that device's image request URL is used; otherwise the
    // original URL is returned.
    Device device = DeviceManager.getInstance().findDeviceByUrl(url);
    if (device != null)
    {
      URL resolvedURL = device.createImageRequest(url, 0, 0, true).getUrl();
      if (resolvedURL != null) {
        return resolvedURL;
      }
    }
    return url;
  }
  
  /**
   * Resets the base fit and re-applies the cell transform, so a new image shows at the cell's
   * stored zoom and center.
   */
  private void setImage(URL url, ImageData newImage)
  {
    image = newImage;
    imageURL = url;
    invalidateBaseScale();
    markMatrixDirty();
    applyCellTransform();
  }
  
  private void applySmartCropRect(Rect rect)
  {
    cancelSmartCrop();
    if (rect != null)
    {
      // Maps the crop rectangle from image pixels into base-fit coordinates and pans its top-left
      // corner to the content origin.
      RectF cropRect = smartCropRect = new RectF(rect);
      Matrix matrix = baseMatrix;
      if ((matrix != null) && (applySmartCropResult))
      {
        matrix.mapRect(cropRect);
        panTo(smartCropRect.left, smartCropRect.top);
      }
    }
    SmartCropListener listener = smartCropListener;
    if (listener != null) {
      listener.onCropComplete();
    }
  }
  
  private float clampPanX(float x)
  {
    if (x < 0.0F) {
      x = 0.0F;
    }
    int contentWidth = getContentWidth();
    float scaledImageWidth = getScaledImageWidth();
    float width = contentWidth;
    return x + width > scaledImageWidth ? scaledImageWidth - width : x;
  }
  
  private void animateZoom(float zoom, float anchorX, float anchorY)
  {
    cancelAnimation();
    zoomAnchorX = anchorX;
    zoomAnchorY = anchorY;
    (zoomAnimator = ValueAnimator.ofFloat(zoomFactor, zoom)).setDuration(200L);
    zoomAnimator.addUpdateListener(this);
    zoomAnimator.addListener(this);
    zoomAnimator.start();
  }
  
  /**
   * startSmartCrop calls onCropStarted, and applySmartCropRect calls onCropComplete.
   */
  public static abstract interface SmartCropListener
  {
    public abstract void onCropComplete();
    
    public abstract void onCropStarted();
  }
  
  /**
   * EMPTY hides the image and draws the placeholder; DROP_TARGET draws the photo with the dashed
   * overlay.
   */
  public enum DrawMode
  {
    NORMAL,
    EMPTY,
    DROP_TARGET
  }
}
