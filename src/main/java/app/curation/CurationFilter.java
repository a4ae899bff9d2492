/*
 * Base for curation filters: it walks a list of media items and removes in place each item that
 * has curation info and that the subclass's shouldRemove rejects. It returns the removed items as
 * a StoryBatch named by getName. The caller's list is changed through its own iterator, so the
 * list must support Iterator.remove.
 */
package app.curation;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class CurationFilter implements MediaSourceProvider {

    private static final String TAG = "RT-PhotoBook";

    @Override
    public StoryBatch buildCollection(List<MediaItem> items) {
        List<MediaItem> removedItems = new ArrayList<>();
        for (Iterator<MediaItem> iterator = items.iterator(); iterator.hasNext();){
            MediaItem item = iterator.next();
            removeIfCurated(removedItems, iterator, item, item.getCurationInfo());
        }
        RtLogger.debug(TAG, getName() + " removed " + removedItems.size() + " items.");
        return new StoryBatch(getName(), removedItems);
    }

    /**
     * Items with null curation info are always kept. Removal goes through the iterator so that the
     * loop in buildCollection can go on over the same list.
     */
    protected void removeIfCurated(List<MediaItem> removedItems, Iterator<MediaItem> iterator, MediaItem item, CurationInfo info) {
        if (info != null && shouldRemove(item, info)) {
            RtLogger.debug(TAG, "Removed item" + item.getAssetUri() + " with CurationInfo = { " +
                    "ver : " + info.getVersion() + ", " +
                    "score : " + info.getScore() + ", " +
                    "sharpness : " + info.getSharpness() + ", " +
                    "faces : " + info.getFacesScore() + ", " +
                    "isNonPersonal : " + info.isNonPersonal() + " }");
            removedItems.add(item);
            iterator.remove();
        }
    }

    public abstract boolean shouldRemove(MediaItem item, CurationInfo info);

}
