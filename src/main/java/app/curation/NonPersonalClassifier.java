/*
 * Filter that removes an item when `CurationInfo.isNonPersonalFix` flags its curation info, the
 * same test `PhotoCuration.removeNonPersonal` applies.
 */
package app.curation;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

public class NonPersonalClassifier extends CurationFilter {
    @Override
    public boolean shouldRemove(MediaItem item, CurationInfo curationInfo) {
        return CurationInfo.isNonPersonalFix(curationInfo);
    }
    @Override
    public String getName() {
        return "NonPersonalClassifier";
    }
}
