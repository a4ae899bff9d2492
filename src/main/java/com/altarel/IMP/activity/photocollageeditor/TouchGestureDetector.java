/*
 * Joins GestureDetector to TouchEventListener; GestureDetector's own public
 * onTouchEvent(MotionEvent) already fulfils the interface method.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.view.GestureDetector;

public final class TouchGestureDetector extends GestureDetector implements TouchEventListener
{
  public TouchGestureDetector(Context context, OnGestureListener listener)
  {
    super(context, listener);
  }
}
