/*
 * Scores one candidate crop rectangle by the faces it covers, and can reposition it around them.
 * The constructor clips each face to the bounds, drops faces lying mostly outside, scores the rest
 * and keeps those above a threshold, summing their scores for getScore. computeCropRect then
 * places a rectangle the size of the bounds around the faces that were kept.
 */
package com.altarel.realtimes.photoutils;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.vision.face.Face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Computes scores for given list of faces in relation to a crop rectangle
 */
class FaceCropSelector {
	/**
	 * Pairs a clipped face rectangle with its score so faces can be sorted and thresholded.
	 */
	private class ScoredFace {
		public RectF rect;
		public float score;

		public ScoredFace(Face face, RectF rect, float score) {
			this.rect = rect;
			this.score = score;
		}
	}

	private int width;
	private int height;

	private ArrayList<RectF> faceRects;
	private RectF bounds;
	private float score = 0;

	public FaceCropSelector(ArrayList<Face> faces, RectF bounds, int width, int height) {
		this.width = width;
		this.height = height;

		float area = bounds.width() * bounds.height();
		// Clamping to 1 keeps ruleSize finite when the bounds are empty.
		area = Math.max(area, 1);

		this.bounds = bounds;
		faceRects = new ArrayList<RectF>();

		ArrayList<ScoredFace> scoredFaces = new ArrayList<FaceCropSelector.ScoredFace>();

		for (Face face : faces) {
			PointF pos = face.getPosition();
			RectF rect = new RectF(pos.x, pos.y, pos.x + face.getWidth(), pos.y + face.getHeight());

			RectF iRect = new RectF(rect);
			if (iRect.intersect(bounds)) {
				float faceSize = rect.width() * rect.height();
				faceSize = Math.max(faceSize, 1);

				// This is the share of the face that lies inside the bounds; a face half or less
				// inside is skipped.
				float ruleFilled = iRect.width() * iRect.height() / faceSize;
				if (ruleFilled <= 0.5) {
					continue;
				}

				float angle = face.getEulerZ();
				angle = Math.abs(angle) % 180;
				angle = Math.min(angle, 90);

				final float minPerfectAngle = 40; // degrees
				float ruleAngle = 1;
				if (angle < minPerfectAngle) {
					ruleAngle = 1;
				} else {
					// A roll under 40 degrees scores 1; from 40 to 90 degrees the score falls
					// linearly from 0.8 to -0.2, so 65 degrees gives 0.3.
					ruleAngle = 0.8f - ((angle - minPerfectAngle) / (90 - minPerfectAngle));
				}

				// This is the horizontal plus vertical distance of the clipped face centre from
				// the image centre, each normalised by the image size, so rulePos runs from 1 at
				// the centre down to 0.5 at a corner.
				float pointDist = (Math.abs(iRect.centerX() - width / 2f) / width) + (Math.abs(iRect.centerY() - height / 2f) / height);

				float rulePos = 1 - pointDist / 2;

				float ruleSize = (faceSize / area);
				float ruleZebra = 1 - ((1 - ruleFilled) * (1 - ruleFilled));

				// For example, ruleFilled 0.6 gives ruleZebra 0.84; with ruleSize 0.16, ruleAngle
				// 1 and rulePos 0.9, the score is 1.0 * 0.9 = 0.9.
				float score = (ruleZebra + ruleSize) * (ruleAngle * rulePos);
				scoredFaces.add(new ScoredFace(face, iRect, score));
			}
		}

		if (scoredFaces.size() > 0) {
			Collections.sort(scoredFaces, new Comparator<FaceCropSelector.ScoredFace>() {
				@Override
				public int compare(ScoredFace lhs, ScoredFace rhs) {
					return (int) Math.signum(lhs.score - rhs.score);
				}
			});

			float maxScore = 0;
			for (ScoredFace face : scoredFaces) {
				maxScore = Math.max(maxScore, face.score);
			}

			int size = scoredFaces.size();

			float deltaFactor = 1.2f;
			float grayZone = 0.3f;

			float treshold = maxScore / deltaFactor;
			// A face is kept if its score is within a factor of 1.2 of the best, but the threshold
			// never exceeds 0.7: a maximum of 1.2 gives 0.7, and a maximum of 0.6 gives 0.5.
			treshold = Math.min(1 - grayZone, treshold);

			for (ScoredFace faceRect : scoredFaces) {
				if (faceRect.score >= treshold) {
					faceRects.add(faceRect.rect);
					score += faceRect.score;
				}
			}
		}
	}

	RectF computeCropRect() {
		if (faceRects.size() == 0) {
			return bounds;
		}

		float right = 0;
		float bottom = 0;
		float left = Float.POSITIVE_INFINITY;
		float top = Float.POSITIVE_INFINITY;

		for (RectF rect : faceRects) {
			left = Math.min(left, rect.left);
			top = Math.min(top, rect.top);
			right = Math.max(right, rect.right);
			bottom = Math.max(bottom, rect.bottom);
		}

		float xBorder = (bounds.width() - (right - left)) / 2;
		float yBorder = (bounds.height() - (bottom - top)) / 2;

		float xMinCrop = Math.min(xBorder, left);
		float yMinCrop = Math.min(yBorder, top);
		// Centres the crop on the span of the kept faces and pulls it inward at the image edges:
		// with bounds width 400, faces spanning 100..300 give x = 0, leaving 100 on each side;
		// faces at 900..950 in a 1000-wide image give x = 600, ending at the right edge.
		float xMaxCrop = Math.max(xMinCrop, (left - width) + bounds.width());
		float yMaxCrop = Math.max(yMinCrop, (top - height) + bounds.height());

		float x = left - xMaxCrop;
		float y = top - yMaxCrop;

		return new RectF(x, y, x + bounds.width(), y + bounds.height());
	}

	public float getScore() {
		return score;
	}
}
