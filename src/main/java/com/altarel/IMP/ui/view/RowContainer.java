package com.altarel.IMP.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A table row that holds a single item view, padded by the row's spacing.
 */
public class RowContainer extends FrameLayout {

    public RowContainer(Context context) {
        super(context);
    }
}
