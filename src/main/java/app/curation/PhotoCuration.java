/*
 * Splits media items into kept, blurry, duplicate and non-personal lists. `curate` copies and
 * date-sorts the input, then each remove step deletes items from that copy in place and returns
 * what it took out. Duplicates are therefore judged between date-adjacent items before any blur or
 * non-personal check. Finally the kept, blurry and non-personal lists are ordered best score
 * first, while duplicates keep their removal order.
 */
package app.curation;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PhotoCuration {

    public static Comparator<MediaItem> BY_DATE = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem x, MediaItem y) {
            return x.getCreationDate().compareTo(y.getCreationDate());
        }
    };

    public static final Comparator<MediaItem> BY_SCORE = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem lhs, MediaItem rhs) {
            CurationInfo lhsInfo = lhs.getCurationInfo();
            CurationInfo rhsInfo = rhs.getCurationInfo();
            // Items without curation info sort after all items that have it; two such items
            // compare equal.
            if (lhsInfo == null) {
                return rhsInfo == null ? 0 : 1;
            }
            if (rhsInfo == null) {
                return -1;
            }
            if (lhs == rhs) {
                return 0;
            }
            // highest score goes first
            return -Double.compare(scoreOf(lhsInfo), scoreOf(rhsInfo));
        }

        private double scoreOf(CurationInfo info) {
            double score = info.getScore();
            double faces = info.getFacesScore();
            // A faces score above 0.4 adds a bonus. Example: score 1.0 with faces 0.6 gives 1.0 +
            // 0.6 + 0.9 + 0.3 = 2.8, while faces 0.4 gives only 1.4.
            return score + faces + (faces > .4 ? faces * 1.5 + 0.3 : 0);
        }
    };

    /**
     * Removes the items `isBlurry` flags from the given list in place and returns them in list
     * order; items without curation info stay.
     */
    protected  List<MediaItem> removeBlurry(List<MediaItem> items) {
        List<MediaItem> toRemove = new ArrayList<>();
        Iterator<MediaItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();
            CurationInfo info = item.getCurationInfo();
            RtLogger.debug("RP-VideoCuration", "Item has curationInfo " + info);

            if (info == null) {
                continue;
            }
            RtLogger.debug("RP-VideoCuration", "Sharpness for " + item.getAssetUri() + " is: " + info.getSharpness());
            if (isBlurry(info)) {
                toRemove.add(item);
                iterator.remove();
            }
        }
        return toRemove;
    }

    /**
     * Expects date order. Each item is compared only with the last surviving item. Of a similar
     * pair the lower-scored item is removed, and on equal scores the later item goes.
     */
    protected List<MediaItem> removeDuplicates(List<MediaItem> items) {
        List<MediaItem> toRemove = new ArrayList<>();

        ListIterator<MediaItem> iterator = items.listIterator();
        if (!iterator.hasNext()) {
            return new ArrayList<>();
        }
        MediaItem previousItem = iterator.next();
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();
            long timeDiff = Math.abs(previousItem.getCreationDate().getTime() - item.getCreationDate().getTime());
            // Both items must be analysed before their curation info is read; the similarity check
            // also receives the gap between their creation times.
            if (item.isAnalysed() && previousItem.isAnalysed() && item.getCurationInfo().getSignature().isSimilarTo(previousItem.getCurationInfo().getSignature(), timeDiff)) {
                if(item.getCurationInfo().getScore() > previousItem.getCurationInfo().getScore()) {
                    toRemove.add(previousItem);
                    // step back over the current item to drop the previous one
                    iterator.previous();
                    iterator.previous();
                    iterator.remove();
                    // Stepping forward again leaves the cursor after the current item, so the
                    // loop's next call reads the item that followed it.
                    iterator.next();
                    previousItem = item;

                } else {
                    toRemove.add(item);
                    iterator.remove();
                }

            } else {
                previousItem = item;
            }
        }
        return toRemove;
    }

    /**
     * Same in-place removal as `removeBlurry`, using `CurationInfo.isNonPersonalFix`; items
     * without curation info stay.
     */
    protected List<MediaItem> removeNonPersonal(List<MediaItem> items) {
        List<MediaItem> toRemove = new ArrayList<>();
        Iterator<MediaItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();
            CurationInfo info = item.getCurationInfo();
            RtLogger.debug("RP-VideoCuration", "Item has curationInfo " + info);

            if (info == null) {
                continue;
            }
            RtLogger.debug("RP-VideoCuration", "Sharpness for " + item.getAssetUri() + " is: " + info.getSharpness());
            if (CurationInfo.isNonPersonalFix(info)) {
                toRemove.add(item);
                iterator.remove();
            }
        }
        return toRemove;
    }


    public ClassifiedItems curate(List<MediaItem> items) {
        // Works on a copy, so the caller's list is neither reordered nor shortened.
        List<MediaItem> clean = new ArrayList<>(items);
        Collections.sort(clean, BY_DATE);
        RtLogger.debug("RP-PhotoCuration", "Sorted by date!!!!");
        RtLogger.debug("RP-PhotoCuration", "Initial number of items: " + clean.size());
        List<MediaItem> dupes = removeDuplicates(clean);
        RtLogger.debug("RP-PhotoCuration", "Removed duplicates!!!!");
        RtLogger.debug("RP-PhotoCuration", "Number of items without duplicates: " + clean.size());
        List<MediaItem> blurry = removeBlurry(clean);
        RtLogger.debug("RP-PhotoCuration", "Removed blurry!!!!");
        RtLogger.debug("RP-PhotoCuration", "Number of items without blurry: " + clean.size());
        List<MediaItem> np = removeNonPersonal(clean);
        RtLogger.debug("RP-PhotoCuration", "Removed non-personal!!!!");
        RtLogger.debug("RP-PhotoCuration", "Final number of items: " + clean.size());
        Collections.sort(clean, PhotoCuration.BY_SCORE);
        Collections.sort(blurry, PhotoCuration.BY_SCORE);
        Collections.sort(np, PhotoCuration.BY_SCORE);
        return new ClassifiedItems(clean, blurry, dupes, np);
    }

    /**
     * Blurry when sharpness plus a faces bonus is below -0.7 for a version ending in "c", else
     * below -0.383. The bonus is the faces score plus 0.5, added only when the faces score exceeds
     * 0.5. Example: sharpness -1.2 with faces 0.6 gives -0.1, so not blurry.
     */
    protected boolean isBlurry(CurationInfo info) {
        return info.getSharpness() + (info.getFacesScore() > 0.5f ? info.getFacesScore() + 0.5f : 0f) < (info.getVersion().endsWith("c") ? -0.7f : -0.383f);
    }
}
