/*
 * Shows a drawable in an image view using a matrix scale type, with zoom and pan limited to a
 * padded area. onLayout records the drawable's intrinsic size and the padded bounds, and when the
 * layout changes fitImageToView fits the whole image, centres it and sets the zoom range to 1× to
 * 2.5× of that fit. zoomBy and toggleZoom go through animateScale, which clamps the scale and then
 * either applies it at once or lets ScaleAnimator step it on a Handler. setScaleInternal and
 * translateBy change scale or offset, and applyMatrix recomputes the allowed offsets, clamps them
 * and installs the matrix. Listeners are held through weak references.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

public class ZoomImageView extends AppCompatImageView {

	public interface OnImageLayoutListener {
		void onImageLaidOut();
	}

	public interface OnImageScaleChangeListener {
		void onScaleChanged(float oldScale, float newScale);
	}

	/**
	 * Steps the owner's scale from its current value to a target on each Handler pass until the
	 * duration has elapsed.
	 */
	private static class ScaleAnimator implements Runnable {
		private DecelerateInterpolator interpolator;
		private long duration;
		private long startTime;
		private long endTime;
		private float targetScale;
		private float scaleDelta;
		private float focusX;
		private float focusY;
		private float startScale;
		private ZoomImageView owner;
		private Handler handler;

		public ScaleAnimator(ZoomImageView owner, Handler handler) {
			super();
			this.owner = owner;
			this.handler = handler;
		}

		private void animateStep(long time) {
			// Elapsed fraction eased by a DecelerateInterpolator (1 - (1 - t)²): 125 ms of 250
			// gives 0.5 → 0.75, so a change from 1.0 to 2.5 reaches 2.125.
			float step = (time - startTime) * 1.0f / duration;
			float s = interpolator.getInterpolation(step);
			float newScale = startScale + scaleDelta * s;
			owner.setScaleInternal(newScale, focusX, focusY);
			handler.post(this);
		}

		private void finish() {
			// The last frame lands exactly on the target scale.
			owner.setScaleInternal(targetScale, focusX, focusY);
			cancel();
		}

		public void cancel() {
			if (handler != null) {
				// Removes every queued run of this animator; the Handler is created only for it in
				// initView.
				handler.removeCallbacksAndMessages(null);
			}
		}

		@Override
		public void run() {
			long time = System.currentTimeMillis();

			if (time > endTime) {
				finish();
			} else {
				animateStep(time);
			}
		}

		/**
		 * Records the start scale and the time window, then queues the first frame.
		 */
		public void start(long duration, float newScale, float focusX,
				float focusY) {
			this.duration = duration;
			targetScale = newScale;
			scaleDelta = newScale - owner.scale;
			startScale = owner.scale;
			this.focusX = focusX;
			this.focusY = focusY;
			startTime = System.currentTimeMillis();
			endTime = startTime + duration;
			interpolator = new DecelerateInterpolator();
			handler.post(this);
		}

		public void destroy() {
			cancel();
			handler = null;
			owner = null;
		}
	}

	/**
	 * Padded content area in view coordinates, set in onLayout.
	 */
	private final RectF viewBounds = new RectF();

	private WeakReference<OnImageScaleChangeListener> scaleListener;
	private WeakReference<OnImageLayoutListener> layoutListener;

	private int viewWidth, viewHeight;
	private int paddingLeft, paddingTop;

	/**
	 * Bounds for scale: minScale fits the whole image and maxScale is 2.5 times that.
	 */
	private float minScale;
	private float scale;
	private float maxScale;
	/**
	 * Allowed horizontal offsets of the scaled image inside the padded area; both are equal when
	 * the image is narrower than that area.
	 */
	private float minTranslateX;
	private float translateX;
	private float maxTranslateX;

	private float minTranslateY;
	private float translateY;
	private float maxTranslateY;
	private int imageWidth, imageHeight;
	private int scaledWidth, scaledHeight;
	/**
	 * Reused rect filled by getContentBounds and handed out by getVisibleImageRect.
	 */
	private final Rect visibleRect = new Rect();

	private ScaleAnimator scaleAnimator;
	private boolean layoutListenerNotified;

	private Matrix matrix = new Matrix();

	/**
	 * True while the installed matrix matches the current scale and offsets; invalidate clears it.
	 */
	private boolean matrixApplied = false;

	public ZoomImageView(Context context) {
		super(context);

		initView();
	}

	/**
	 * Uses the minimum offset: when the image is narrower it is fixed at the centred offset, and
	 * when wider it is negative, so the left edge falls back to the padding edge because the image
	 * covers the whole width.
	 */
	public Rect getContentBounds() {
		float contentLeft = Math.max(viewBounds.left,
				minTranslateX + paddingLeft);

		float contentRight = Math.min(contentLeft + scaledWidth,
				viewBounds.right);

		float contentTop = Math.max(viewBounds.top, minTranslateY + paddingTop);
		float contentBottom = Math.min(contentTop + scaledHeight,
				viewBounds.bottom);

		visibleRect.set(Math.round(contentLeft), Math.round(contentTop),
				Math.round(contentRight), Math.round(contentBottom));

		return visibleRect;
	}

	private void initView() {
		final Resources r = getResources();

		DisplayMetrics displayMetrics = r.getDisplayMetrics();
		// Set padding for image
		int padding = Math.round(12 * displayMetrics.density);
		setPadding(padding, padding, padding, padding);
		setScaleType(ScaleType.MATRIX);
		matrix = new Matrix();
		setImageMatrix(matrix);
		// The Handler runs animation frames on the thread that built the view.
		scaleAnimator = new ZoomImageView.ScaleAnimator(this, new Handler());
	}

	public Rect getVisibleImageRect() {
		// Returns the rect last filled by getContentBounds, without computing it again.
		return visibleRect;
	}

	private void markDirty(){
		matrixApplied = false;
	}

	private void applyMatrix(){

		if (matrixApplied) {
			return;
		}

		matrix.reset();
		scaledWidth = Math.round(imageWidth * scale);
		scaledHeight = Math.round(imageHeight * scale);

		if (scaledWidth > viewWidth) {
			minTranslateX = viewWidth - scaledWidth;
			maxTranslateX = 0;
		} else {
			// A narrower image is centred with integer division: view 1000 and scaled 799 give 100
			// on both bounds.
			minTranslateX = maxTranslateX = (viewWidth - scaledWidth)
					/ 2;
		}

		if (scaledHeight > viewHeight) {
			minTranslateY = viewHeight - scaledHeight;
			maxTranslateY = 0;
		} else {
			minTranslateY = maxTranslateY = (viewHeight - scaledHeight)
					/ 2;
		}

		translateX = clampTranslateX(translateX);
		translateY = clampTranslateY(translateY);

		matrix.postScale(scale, scale);
		matrix.postTranslate(translateX, translateY);
		setImageMatrix(matrix);
		invalidate();
		matrixApplied = true;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// applyMatrix calls invalidate itself and sets the flag to true only afterwards.
		matrixApplied = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops pending animation frames once the view leaves the window.
		scaleAnimator.cancel();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		final Drawable d = getDrawable();

		if (d == null) {
			return;
		}

		imageWidth = d.getIntrinsicWidth();
		imageHeight = d.getIntrinsicHeight();

		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();

		int paddingRight = getWidth() - getPaddingRight();
		int paddingBottom = getHeight() - getPaddingBottom();

		viewBounds.set(paddingLeft, paddingTop, paddingRight, paddingBottom);

		viewWidth = paddingRight - paddingLeft;
		viewHeight = paddingBottom - paddingTop;

		// The image is refitted only when the view's size or position changed, which resets any
		// zoom.
		if (changed) {
			fitImageToView();
		}
	}

	public void setOnImageLayoutListener(OnImageLayoutListener l) {
		this.layoutListener = new WeakReference<>(l);
	}

	public void setOnImageScaleChangeListener(OnImageScaleChangeListener l) {
		scaleListener = new WeakReference<>(l);
	}

	public void zoomBy(float scale, float x, float y) {
		// Multiplies the current scale by the factor and applies it at once, without animation.
		float newScale = this.scale * scale;
		animateScale(newScale, x, y, 0);
	}

	private void animateScale(float newScale, float x, float y, long duration) {
		newScale = clampScale(newScale);

		// Changes smaller than 1e-5 are dropped, so they cause no redraw and no listener call.
		if (Math.abs(newScale - this.scale) < 1e-5) {
			return;
		}

		if (duration > 0) {
			scaleAnimator.start(duration, newScale, x, y);
		} else {
			// Stops any running animation so it cannot overwrite the new scale.
			scaleAnimator.cancel();
			setScaleInternal(newScale, x, y);
		}

	}

	private float clampTranslateX(float x) {
		if (x < minTranslateX) {
			x = minTranslateX;
		} else if (x > maxTranslateX) {
			x = maxTranslateX;
		}

		return x;
	}

	private float clampScale(float scale) {
		if (scale < minScale) {
			scale = minScale;
		} else if (scale > maxScale) {
			scale = maxScale;
		}

		return scale;
	}

	private float clampTranslateY(float y) {
		if (y < minTranslateY) {
			y = minTranslateY;
		} else if (y > maxTranslateY) {
			y = maxTranslateY;
		}

		return y;
	}

	/**
	 * Limits a rect in view coordinates to the visible image area.
	 */
	public void adjustRect(RectF rect) {
		Rect bounds = getContentBounds();
		// RectF.intersect changes rect only when the two overlap; otherwise rect is emptied here.
		if (!rect.intersect(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
			rect.setEmpty();
		}
	}

	public boolean containsPoint(float x, float y) {
		// Tests only the padded area, whether or not the image covers that point.
		return viewBounds.contains(x, y);
	}

	public Rect toViewRect(RectF rect) {
		return toViewRect(rect, 1.0f);
	}

	/**
	 * Removes the offset and padding, then scales by image size over scaled size times expandBy;
	 * with padding 12, offset 100 and an image of 2000 shown at 1000, view x 612 becomes 500 and
	 * then 1000.
	 */
	public Rect toViewRect(RectF rect, float expandBy) {
		RectF r = new RectF(rect);

		Matrix m = new Matrix();
		float[] data = new float[9];
		matrix.getValues(data);
		m.postTranslate(-(data[Matrix.MTRANS_X] + paddingLeft),
			-(data[Matrix.MTRANS_Y] + paddingTop));
		m.postScale(imageWidth * 1.0f / scaledWidth * expandBy,
			imageHeight * 1.0f / scaledHeight * expandBy);

		m.mapRect(r);

		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	public void toggleZoom(float x, float y){
		// Goes from the fitted scale to 2.5 times it, or back, animated over 250 ms.
		float newScale = scale == minScale ? minScale * 2.5f : minScale;
		animateScale(newScale, viewWidth * 1.0f / 2, viewHeight * 1.0f / 2, 250);
	}

	private void setScaleInternal(float scale, float x, float y) {
		float newScaleWidth = imageWidth * scale;
		float newScaleHeight = imageHeight * scale;
		// scaledWidth still holds the old size here, because applyMatrix updates it afterwards.
		float diffX = this.scaledWidth - newScaleWidth;
		float diffY = this.scaledHeight - newScaleHeight;
		final float oldScale = this.scale;
		this.scale = scale;
		// The offset moves by half the size change so the centre stays put: growing from 800 to
		// 1200 moves it by -200 before clamping.
		this.translateX += diffX / 2;
		this.translateY += diffY / 2;
		markDirty();
		applyMatrix();

		final OnImageScaleChangeListener l = scaleListener != null ? scaleListener.get() : null;

		if (l != null) {
			l.onScaleChanged(oldScale, this.scale);
		}
	}
	

	private void fitImageToView() {

		float viewRatio = viewWidth * 1.0f / viewHeight;
		float imageRatio = imageWidth * 1.0f / imageHeight;

		matrix.reset();

		// A wider image than the view is fitted to the width: view 1000×2000 and image 2000×1000
		// give minScale 0.5, scaled 1000×500 and offsets 0 and 750.
		if (viewRatio < imageRatio) {
			minScale = (float) viewWidth / imageWidth;
		} else {
			minScale = (float) viewHeight / imageHeight;
		}
		
		scale = minScale;
		maxScale = minScale * 2.5f;
		scaledWidth = Math.round(imageWidth * scale);
		scaledHeight = Math.round(imageHeight * scale);

		minTranslateX = maxTranslateX = (viewWidth - scaledWidth) / 2;
		minTranslateY = maxTranslateY = (viewHeight - scaledHeight) / 2;

		// Refreshes the visible image rect
		getContentBounds();

		translateX = minTranslateX;
		translateY = minTranslateY;

		matrix.postScale(scale, scale);
		matrix.postTranslate(translateX, translateY);
		setImageMatrix(matrix);

		// The layout listener is called only for the first fit while this view exists.
		if (!layoutListenerNotified && layoutListener != null) {
			OnImageLayoutListener l = layoutListener.get();

			if (l != null) {
				l.onImageLaidOut();
			}

			layoutListenerNotified = true;
		}
		
		invalidate();
	}

	public void translateBy(float dx, float dy) {
		// The offset moves opposite to the given distance; applyMatrix then clamps it into the
		// allowed range.
		translateX -= dx;
		translateY -= dy;
		markDirty();
		applyMatrix();
	}
}
