/*
 * Picks the grid column count from the screen orientation at the moment of the call, using the
 * counts given for portrait and landscape. The pinch zoom level kept by the base class plays no
 * part in this choice.
 */
package app.media.recycler;

import android.app.Activity;
import android.content.res.Configuration;

import androidx.recyclerview.widget.RecyclerView;

class OrientationSpanListener extends RecyclerViewLayoutChangeListener {

    private final int portraitSpanCount;

    private final int landscapeSpanCount;

    OrientationSpanListener(Activity activity, RecyclerView recyclerView, int portraitSpanCount, int landscapeSpanCount) {
        super(activity, recyclerView);
        this.portraitSpanCount = portraitSpanCount;
        this.landscapeSpanCount = landscapeSpanCount;
    }

    @Override
    protected int getSpanCount() {
        int orientation = activity.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return portraitSpanCount;
            case Configuration.ORIENTATION_LANDSCAPE:
                return landscapeSpanCount;
            default:
                // Any other orientation value, such as ORIENTATION_UNDEFINED, falls back to a
                // single column.
                return 1;
        }

    }

}
