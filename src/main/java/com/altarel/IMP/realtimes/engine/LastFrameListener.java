/*
 * Callback that receives the last saved frame as a bitmap.
 */
package com.altarel.IMP.realtimes.engine;

import android.graphics.Bitmap;

public interface LastFrameListener {
    void onLastFrameSaved(final Bitmap bitmap);
}
