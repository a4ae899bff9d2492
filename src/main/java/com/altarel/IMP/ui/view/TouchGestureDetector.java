/*
 * Combines the platform GestureDetector with the TouchEventListener type so one object serves as
 * both, passing construction straight through.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.GestureDetector;

import com.altarel.IMP.activity.photocollageeditor.TouchEventListener;

public class TouchGestureDetector extends GestureDetector implements TouchEventListener {

    public TouchGestureDetector(Context context, OnGestureListener listener) {
        super(context, listener);
    }
}
