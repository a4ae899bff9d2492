/*
 * Judges whether the soft keyboard is showing by comparing the view's current height with the
 * visible window frame height captured at construction.
 */
package app.curation;

import android.graphics.Rect;
import android.view.View;

public class KeyboardDetector {
    private int baseHeight = 0;
    private View view;

    public KeyboardDetector(View view) {
        this.view = view;
        this.captureBaseHeight();
    }

    private void captureBaseHeight() {
        if (baseHeight == 0) {
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            baseHeight =  r.height();
        }
    }

    public boolean isKeyboardOpen() {
        int diff = baseHeight - view.getHeight();
        // When the view is taller than the baseline, the baseline drops to the view height, and
        // the size of that growth is still tested against 100.
        if (diff < 0) {
            diff = -diff;
            baseHeight = view.getHeight();
        }
        return diff > 100; // only height changes above 100 px count as the keyboard
    }
}
