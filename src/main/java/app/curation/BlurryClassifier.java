/*
 * Filter that removes an item when its sharpness is below a threshold: -0.7 for versions ending in
 * "c", -0.383 otherwise. A faces score above 0.5 raises the sharpness by that score plus 0.5.
 */
package app.curation;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

public class BlurryClassifier extends CurationFilter {

    @Override
    public boolean shouldRemove(MediaItem item, CurationInfo curationInfo) {
        // Example: sharpness -0.5, faces score 0.2, version "b": -0.5 < -0.383, so the item is
        // removed.
        return curationInfo.getSharpness() + (curationInfo.getFacesScore() > 0.5f ? curationInfo.getFacesScore() + 0.5f : 0f) < (curationInfo.getVersion().endsWith("c") ? -0.7f : -0.383f);
    }

    @Override
    public String getName() {
        return "BlurryClassifier";
    }
}
