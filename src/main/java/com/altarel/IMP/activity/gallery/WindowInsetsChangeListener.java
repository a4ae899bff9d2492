package com.altarel.IMP.activity.gallery;

import androidx.core.view.WindowInsetsCompat;

/**
 * A story editor bar that keeps its content clear of the system bars.
 */
public interface WindowInsetsChangeListener {
    void onApplyWindowInsets(WindowInsetsCompat windowInsets);
}
