package com.altarel.IMP.activity.photocollageeditor;

import android.view.MotionEvent;

/**
 * Detects two-pointer rotations. Requires a motion events source.
 */
public final class RotationGestureDetector implements TouchEventListener
{
	/**
	 * Defines a callback contract for listening to rotation gesture events.
	 */
	public interface OnRotateListener
	{
		void onRotate(RotationGestureDetector detector);
	}
	
	private OnRotateListener listener;
	/**
	 * A value of -1 means no pointer is tracked. Move events only compute an angle while both IDs
	 * are set.
	 */
	private int primaryPointerId;
	private int secondaryPointerId;
	private float firstX;
	private float firstY;
	private float secondX;
	private float secondY;
	private float angle;
	
	
	/**
	 * Initialises the rotation gesture detector.
	 * 
	 * @param onRotateListener the rotation event listener.
	 */
	public RotationGestureDetector(OnRotateListener onRotateListener)
	{
		this.listener = onRotateListener;
		// Both IDs start untracked so no rotation is reported before a second finger lands.
		this.primaryPointerId = -1;
		this.secondaryPointerId = -1;
	}
	
	
	/**
	 * Retrieves the current rotation angle.
	 */
	public float getAngle()
	{
		return this.angle;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int actionMasked = event.getActionMasked();
		
		switch (actionMasked)
		{
			case MotionEvent.ACTION_DOWN:
				this.primaryPointerId = event.getPointerId(event.getActionIndex());
				break;
					
			case MotionEvent.ACTION_UP:
				this.primaryPointerId = -1;
				break;
					
			case MotionEvent.ACTION_POINTER_DOWN:
				this.secondaryPointerId = event.getPointerId(event.getActionIndex());
				int primaryIndex = event.findPointerIndex(this.primaryPointerId);
				int secondaryIndex = event.findPointerIndex(this.secondaryPointerId);

				// The start positions are captured only when the second finger lands. The angle on
				// each move is therefore measured from that moment, not from the previous move.
				if (primaryIndex != -1 && secondaryIndex != -1)
				{
					this.firstX = event.getX(primaryIndex);
					this.firstY = event.getY(primaryIndex);
					this.secondX = event.getX(secondaryIndex);
					this.secondY = event.getY(secondaryIndex);
				}
				break;
					
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any non-primary finger stops the rotation. A third finger landing
				// replaces the secondary ID and resets the baseline.
				int upIndex = event.getActionIndex();
				if (event.getPointerId(upIndex) == this.primaryPointerId)
				{
					this.primaryPointerId = event.getPointerId(upIndex == 0 ? 1 : 0);
				}
				this.secondaryPointerId = -1;
				break;
					
			case MotionEvent.ACTION_MOVE:
				if (this.primaryPointerId != -1 && this.secondaryPointerId != -1)
				{
					primaryIndex = event.findPointerIndex(this.primaryPointerId);
					secondaryIndex = event.findPointerIndex(this.secondaryPointerId);
					
					if (primaryIndex != -1 && secondaryIndex != -1)
					{
						float nfx = event.getX(primaryIndex);
						float nfy = event.getY(primaryIndex);
						float nsx = event.getX(secondaryIndex);
						float nsy = event.getY(secondaryIndex);
						
						// The vector runs from the primary to the secondary pointer, at the
						// baseline and now. For example, a baseline at 0° and a current vector at
						// 30° give -30.
						this.angle = computeAngle(this.secondX, this.secondY, this.firstX, this.firstY, nsx, nsy, nfx, nfy);
						if (this.listener != null)
						{
							this.listener.onRotate(this);
						}
					}
				}
				break;
					
			case MotionEvent.ACTION_CANCEL:
				this.primaryPointerId = -1;
				this.secondaryPointerId = -1;
				break;
		}
		
		// Always consumes the event, even when no rotation is tracked.
		return true;
	}
	
	
	/**
	 * Computes the angle between two vectors, normalised to [-180, 180].
	 * 
	 * @param px0 the x-coordinate for source vector start point.
	 * @param py0 the y-coordinate for source vector start point.
	 * @param px1 the x-coordinate for source vector end point.
	 * @param py1 the y-coordinate for source vector end point.
	 * @param px0a the x-coordinate for target vector start point.
	 * @param py0a the y-coordinate for target vector start point.
	 * @param px1a the x-coordinate for target vector end point.
	 * @param py1a the y-coordinate for target vector end point.
	 */
	private float computeAngle(float px0, float py0, float px1, float py1, float px0a, float py0a, float px1a, float py1a)
	{
		float angle = (float) Math.toDegrees((float) Math.atan2(py0 - py1, px0 - px1) - (float) Math.atan2(py0a - py1a, px0a - px1a));
		// Java's % keeps the dividend's sign, so the result stays in (-360, 360) before the
		// folding below. For example, -350 becomes 10.
		float mod = angle % 360;
		
		if (mod < -180.0f)
		{
			mod += 360.0f;
		}
		
		if (mod > 180.0f)
		{
			mod -= 360;
		}
		
		return mod;
	}
}
