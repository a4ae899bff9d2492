package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Detects scale touch gestures.
 */
public final class ScaleDetector extends ScaleGestureDetector implements TouchEventListener
{
	/**
	 * Initialises the scale gesture detector.
	 * 
	 * @param context the application context.
	 * @param listener the gesture event listener.
	 */
	public ScaleDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener)
	{
		// This adds no behaviour. It only lets the scale detector be used where a
		// TouchEventListener is expected.
		super(context, listener);
	}
}
