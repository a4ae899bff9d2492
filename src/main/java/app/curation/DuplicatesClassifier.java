/*
 * Finds near-duplicate photos by sorting items by creation date and comparing each one only with
 * the nearest kept item before it. When a pair is similar, the lower-scored item is removed from
 * the caller's list and collected into the returned batch; on equal scores the earlier item stays.
 * The input list is reordered and shrunk in place.
 */
package app.curation;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.internal.MediaItemComparators;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class DuplicatesClassifier implements MediaSourceProvider
{

    public DuplicatesClassifier()
    {
    }

    /**
     * Removes similar items, keeping the better scored one of each similar pair,
     * and returns the removed items.
     *
     * @param assets - assets to classify
     * @return batch of the removed duplicates
     */
    @Override
    public StoryBatch buildCollection(List<MediaItem> assets)
    {
        List<MediaItem> duplicates = new ArrayList<>();

        Collections.sort(assets, MediaItemComparators.byCreationDate);

        ListIterator<MediaItem> iter = assets.listIterator();

        if (!iter.hasNext())
        {
            return new StoryBatch("DuplicatesClassifier", new ArrayList<MediaItem>());
        }

        MediaItem previous = iter.next();
        while (iter.hasNext())
        {
            MediaItem next = iter.next();

            // The absolute gap between the two creation times is what isSimilarTo receives; items
            // that are not analysed are never treated as duplicates.
            long timeThreshold = Math.abs(previous.getCreationDate().getTime() - next.getCreationDate().getTime());
            if (next.isAnalysed() && previous.isAnalysed() && next.getCurationInfo().getSignature().isSimilarTo(previous.getCurationInfo().getSignature(), timeThreshold))
            {
                if (next.getCurationInfo().getScore() <= previous.getCurationInfo().getScore())
                {
                    duplicates.add(next);
                    iter.remove();
                }
                else
                {
                    duplicates.add(previous);
                    // The two previous() calls step back over next and then over previous, so
                    // remove() deletes previous. The following next() puts the cursor back after
                    // next, which then becomes the item compared against.
                    iter.previous();
                    iter.previous();
                    iter.remove();
                    iter.next();
                    previous = next;
                }
            }
            else
            {
                previous = next;
            }
        }

        RtLogger.debug("RT-PhotoBook", getName() + " removed " + duplicates.size() + " items.");

        return new StoryBatch("DuplicatesClassifier", duplicates);
    }

    @Override
    public String getName()
    {
        return "DuplicatesClassifier";
    }
}
