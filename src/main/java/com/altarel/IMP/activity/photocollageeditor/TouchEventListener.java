package com.altarel.IMP.activity.photocollageeditor;

import android.view.MotionEvent;

/**
 * A receiver of raw motion events.
 */
public interface TouchEventListener
{

  /**
   * Called when a motion event has occurred.
   *
   * @param event
   *            The motion event.
   * @return true if the event was processed, false otherwise.
   */
  boolean onTouchEvent(MotionEvent event);
}
