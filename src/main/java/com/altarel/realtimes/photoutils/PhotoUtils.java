/*
 * Wraps one bitmap and offers colour adjustment, corner rounding and aspect-ratio cropping, with
 * the per-pixel work done by native JNIPhotoUtils calls. The adjustment methods copy the pixels
 * into an int array sized from the cached dimensions and hand it to native code. smartCrop shrinks
 * a copy so its shorter side is 768 and optionally runs face detection on it. It then either lets
 * native cropPhoto choose a window or, when faces were found, lets findBestCrop compare
 * face-anchored windows scored by FaceCropSelector; the chosen rectangle is scaled back to
 * full-size pixel coordinates.
 */
package com.altarel.realtimes.photoutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.realtimes.internal.JNIPhotoUtils;
import com.altarel.util.RtLogger;

import app.curation.FaceScorer;
import app.curation.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * PhotoUtils RealTimes photo utilities
 */
public final class PhotoUtils {
	final int width;
	final int height;
	/**
	 * This is the length of the ARGB int arrays that getPixels fills for the whole bitmap.
	 */
	final int pixelCount;

	/**
	 * roundCorners replaces this with its output, so later calls act on the rounded copy; width
	 * and height stay valid because the size is unchanged.
	 */
	Bitmap bitmap;

	/**
	 * @param bitmap to process
	 */
	public PhotoUtils(final Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pixelCount = width * height;
		this.bitmap = bitmap;
	}

	/**
	 * Applies auto adjust to current bitmap. If photo required no adjust nothing happens.
	 * 
	 * @return {@link AutoAdjustInfo} auto adjust transformation information.
	 */
	public AutoAdjustInfo autoAdjust() {
		final float[] result = new float[4];
		final int[] pixels = new int[pixelCount];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		new JNIPhotoUtils().adjustPhoto(pixels, width, height, result);

		// A result[0] of 1 flags that the native pass changed something, and only then are the
		// pixels written back; result[1..3] go into AutoAdjustInfo either way.
		final boolean needsAdjustment = (result[0] == 1.0);
		if (needsAdjustment) {
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		}

		return new AutoAdjustInfo(needsAdjustment, result[1], result[2], result[3]);
	}

	/**
	 * Calculates auto adjust transformation information without actual pixel modification.
	 * 
	 * @return {@link AutoAdjustInfo} auto adjust transformation information.
	 */
	public AutoAdjustInfo calculateAutoAdjustParameters() {
		final float[] result = new float[4];
		final int[] pixels = new int[pixelCount];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// This takes the same native inputs and returns the same flag as autoAdjust, but the
		// bitmap's pixels are left untouched.
		new JNIPhotoUtils().calculateAutoAdjustParameters(pixels, width, height, result);

		final boolean needsAdjustment = (result[0] == 1.0);
		return new AutoAdjustInfo(needsAdjustment, result[1], result[2], result[3]);
	}

	public Bitmap roundCorners(float radius) {
		if (radius < 0 || radius > 1) {
			throw new IllegalArgumentException("Radius must be in bounds: [0,1]: " + radius);
		}

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        // The radius is a fraction of half the shorter side, so a 1000x600 bitmap with radius 0.5
        // gets 150-pixel corners.
        float px = Math.min(width, height) * radius / 2;

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, px, px, paint);

        // With SRC_IN the bitmap is kept only where the black rounded rectangle was drawn, and the
        // corners stay transparent from drawARGB.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap = output;

        return bitmap;
	} 

	public void autoenhance(int[] pixels, float[] curve, float strength) {
		// The pixel array is described to native code by this bitmap's width and height, so it has
		// to be laid out at those dimensions.
		new JNIPhotoUtils().autoenhance(pixels, width, height, curve, strength);
	}

	public void adjustColors(int[] pixels, float contrast, float tint, float gamma, ColorFilterUtils.ColorFilterOption filterOption) {
		// The filter option is turned into a single tint colour int before the native call.
		int filterColor = ColorFilterUtils.getTintColor(filterOption);
		new JNIPhotoUtils().adjustColors(pixels, width, height, contrast, tint, gamma, filterColor);
	}

	/**
	 * Calculates a smart crop rect for the current bitmap.
	 * 
	 * @param ratio requested aspect ratio of the crop
	 * @param useFaceDetection whether detected faces drive the crop
	 */
	public Rect smartCrop(float ratio, boolean useFaceDetection) {
		final ArrayList<Face> faces = new ArrayList<Face>();
		final ArrayList<RectF> faceRects = new ArrayList<RectF>();

		long startTime = SystemClock.elapsedRealtime();

		final float dim = 768f;
		final float imageRatio = (float) width / height;

		// we scale image to dim preserving aspect ratio
		int w = (width < height) ? (int) dim : (int) (dim * imageRatio);
		// The shorter side becomes 768 and the other side keeps the aspect ratio, so 3000x2000
		// gives 1152x768, and scaleX and scaleY (about 2.6) map results back to full size.
		int h = (height < width) ? (int) dim : (int) ((float) height / width * dim);

		Bitmap cropped = BitmapUtils.scaleTo(bitmap, w, h, false);

		float scaleX = (float) width / w;
		float scaleY = (float) height / h;

		if (useFaceDetection) {

			// bounds of the full picture
			RectF rect = new RectF(0, 0, width, height);
			FaceDetector detector = FaceScorer.createDetector(0.12f, false);

			Frame.Builder frameBuilder = new Frame.Builder();
			frameBuilder.setBitmap(cropped);

			// Get faces
			SparseArray<Face> facesArray = detector.detect(frameBuilder.build());

			if (detector.isOperational()) {
				int facesCount = facesArray.size();
				for (int index = 0; index < facesCount; index++) {
					Face face = facesArray.valueAt(index);
					PointF facePos = face.getPosition();
					RectF faceRect = new RectF(facePos.x, facePos.y, facePos.x + face.getWidth(), facePos.y + face.getHeight());
					// Detection runs on the scaled copy, so each rect is scaled up to full-size
					// coordinates; intersect then clips it to the image and drops faces lying
					// entirely outside. The Face objects themselves stay in scaled coordinates for
					// findBestCrop.
					faceRect = new RectF(faceRect.left * scaleX, faceRect.top * scaleY, faceRect.right * scaleX, faceRect.bottom * scaleY);

					// intersect and check we get positive area
					if (faceRect.intersect(rect)) {
						faceRects.add(faceRect);
						faces.add(face);
					}
				}
			} else {
				RtLogger.error("RP-Application", "FacesDetector is not operational!");
			}
			// release detector resources
			detector.release();
		}
		log("PhotoUtils", "detecting faces: " + (SystemClock.elapsedRealtime() - startTime));

		startTime = SystemClock.elapsedRealtime();

		boolean isRotated = false;
		float cropRatio = ratio;
		float cropImageRatio = imageRatio;
		int pixelsWidth = w;
		int pixelsHeight = h;
		// When the target ratio is wider than the image, the scaled copy is rotated 90 degrees and
		// both ratios are inverted, so native cropPhoto always sees a target ratio no greater than
		// the image ratio.
		if (ratio > imageRatio) {
			isRotated = true;
			cropImageRatio = 1f / imageRatio;
			cropRatio = 1f / ratio;
			pixelsWidth = h;
			pixelsHeight = w;
			// rotate
			Matrix m = new Matrix();
			m.postRotate(90);
			// save old cropped
			Bitmap oldCropped = cropped;
			cropped = Bitmap.createBitmap(cropped, 0, 0, w, h, m, true);
			// createBitmap can return its source unchanged, so the old copy is recycled only when
			// a new bitmap was made.
			if (cropped != oldCropped) {
				oldCropped.recycle();
			}
		}

		int[] result = new int[4];
		// In the rotated case the dimensions are swapped so the array matches the rotated bitmap.
		int[] pixels = new int[pixelsWidth * pixelsHeight];
		cropped.getPixels(pixels, 0, pixelsWidth, 0, 0, pixelsWidth, pixelsHeight);

		RectF cropRect = new RectF(0, 0, width, height);

		// crops photo
		if (faceRects.isEmpty()) {
			final int[] noRect = new int[1];
			// An empty face list is passed as a one-element array with a count of 0.
			new JNIPhotoUtils().cropPhoto(pixels, noRect, 0, pixelsWidth, pixelsHeight, cropImageRatio, cropRatio, result);

			log("PhotoUtils", "No Faces: " + (SystemClock.elapsedRealtime() - startTime));

			cropRect = new RectF(result[0] * scaleX, result[1] * scaleY, result[2] * scaleX, result[3] * scaleY);
			if (isRotated) {
				// A 90-degree clockwise rotation maps rotated column x to original row height - x,
				// so the rotated crop's horizontal span becomes a full-width band of rows: a span
				// of 100..500 in a 2000-high image becomes rows 1500..1900.
				cropRect.top = (int) (height - cropRect.right);
				cropRect.right = width;
				cropRect.bottom = (int) (height - cropRect.left);
				cropRect.left = 0;
			}
		} else {
			try {
				cropRect = findBestCrop(faces, faceRects, w, h, ratio);
				// findBestCrop works in the unrotated scaled coordinates with the original ratio,
				// and its result is scaled up the same way as the native one.
				cropRect = new RectF(cropRect.left * scaleX, cropRect.top * scaleY, cropRect.right * scaleX, cropRect.bottom * scaleY);

				log("PhotoUtils", "Found faces: " + faceRects.size() + "   " + (SystemClock.elapsedRealtime() - startTime));

			} catch (Exception ex) {
				// On any failure cropRect keeps its full-image default, so the whole picture is
				// returned.
				RtLogger.error("RP-RealTimes", "Smart crop error: " + ex);
			}
		}

		// The float coordinates are truncated toward zero to whole pixels.
		Rect rect = new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
		cropped.recycle();

		return rect;
	}

	private RectF findBestCrop(final ArrayList<Face> faces, ArrayList<RectF> faceRects, int width, int height, final float ratio) {
		final float imageRatio = (float) width / height;

		int w;
		int h;

		// Sizes the largest window of the requested ratio inside the scaled image; 1152x768 with
		// ratio 1 gives 768x768, using the full height.
		if (imageRatio > ratio) {
			// more horizontal, vertical full
			w = Math.round(width * ratio / imageRatio);
			h = height;
		} else {
			// more vertical, horizontal full
			w = width;
			h = Math.round(height * imageRatio / ratio);
		}

		ArrayList<RectF> sortedRects = new ArrayList<RectF>(faceRects);
		Collections.sort(sortedRects, new Comparator<RectF>() {

			@Override
			public int compare(RectF f1, RectF f2) {
				if (imageRatio > ratio) {
					return (int) Math.signum((f1.left == f2.left) ? f1.right - f2.right : f1.left - f2.left);
				} else {
					return (int) Math.signum((f1.top == f2.top) ? f1.bottom - f2.bottom : f1.top - f2.top);
				}
			}
		});

		// sort faces from left to right (or top to bottom)
		Collections.sort(faces, new Comparator<Face>() {

			@Override
			public int compare(Face lhs, Face rhs) {
				PointF leftPos = lhs.getPosition();
				PointF rightPos = rhs.getPosition();

				if (imageRatio > ratio) {
					return (int) Math.signum((leftPos.x == rightPos.x) ? lhs.getWidth() - rhs.getWidth() : leftPos.x - rightPos.x);
				} else {
					return (int) Math.signum((leftPos.y == rightPos.y) ? lhs.getHeight() - rhs.getHeight() : leftPos.y - rightPos.y);
				}
			}
		});

		// faces has just been sorted in place along the free axis, so candidate windows are tried
		// from left to right (or top to bottom), and the caller's list is reordered as well.
		FaceCropSelector faceCropSelector = null;
		for (Face face : faces) {
			// face rect
			PointF pos = face.getPosition();
			RectF faceRect = new RectF(pos.x, pos.y, pos.x + face.getWidth(), pos.y + face.getHeight());
			// keep rect inside image
			float x = Math.min(faceRect.left, width - w);
			float y = Math.min(faceRect.top, height - h);
			// skip when both coordinates are -1
			if (x == -1 && y == -1) {
				continue;
			}
			RectF crop = new RectF(x, y, x + w, y + h);
			// we check if new FaceCropSelector is better
			FaceCropSelector newSelector = new FaceCropSelector(faces, crop, width, height);

			RectF tile = newSelector.computeCropRect();
			if ((faceCropSelector == null) || (faceCropSelector.getScore() < newSelector.getScore())) {
				faceCropSelector = newSelector;
			}
			// stop once the crop reaches the right and bottom image edges
			if ((tile.right == width) && (crop.bottom == height)) {
				break;
			}
		}

		// The winning selector recomputes its rectangle, recentred on the faces it kept.
		return faceCropSelector.computeCropRect();
	}

	/**
	 * The body is empty, so the timing messages built in smartCrop produce no output.
	 */
	private void log(String tag, String msg) {

	}
}
