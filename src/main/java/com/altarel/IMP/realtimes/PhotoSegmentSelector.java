/*
 * Chooses which photos become fixed-length photo segments and wraps each in a PhotoSegment of
 * photoDuration. With fewer than two song segments every input item is kept. Otherwise
 * PhotoCurator partitions the items, and photos come from the primary partition first, then from
 * the secondary and tertiary ones, until their total duration reaches the constructor's target.
 * Curation progress reaches the PhotoProgressListener through onProgress.
 */
package com.altarel.IMP.realtimes;

import android.content.ContentResolver;

import com.altarel.IMP.medialibrary.MediaItem;

import app.curation.EventGroupSelector;
import app.curation.ItemPartitioner;
import app.curation.PhotoCurator;
import app.curation.SortingClassifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoSegmentSelector implements PhotoCurator.ProgressListener
{
    private long photoDuration;
    private long totalDuration;
    private int existingCount;
    private long segmentCount;
    private PhotoProgressListener listener;
    private int flags;

    public PhotoSegmentSelector(long photoDuration, long totalSongDuration, int existingTotal, long songSegments, int flags, PhotoProgressListener listener)
    {
        this.photoDuration = photoDuration;
        // The target is the song length plus a third, plus half the song for each segment beyond
        // two, in integer arithmetic. For example, 30000 ms and 4 segments give 10000 + 30000 +
        // 30000 = 70000.
        totalDuration = totalSongDuration / 3 + totalSongDuration;
        if (songSegments >= 2)
            totalDuration += (songSegments - 2) * totalSongDuration / 2;
        existingCount = existingTotal;
        segmentCount = songSegments;
        this.listener = listener;
        this.flags = flags;
    }

    public List<PhotoSegment> selectPhotos(List<MediaItem> items, ContentResolver resolver)
    {
        List<MediaItem> selected = items;
        if (segmentCount >= 2)
        {
            boolean destPlaylistIsPickAll = ((flags & 0x800) != 0);
            selected = new ArrayList<>();
            long countTime = 0;
            SortingClassifier sorter;
            // When flag bit 0x800 is set, EventGroupSelector is sized to the photos needed to fill
            // the target, rounded up: 70000 / 5000 gives 14.
            if (destPlaylistIsPickAll && totalDuration > 0)
                sorter = new EventGroupSelector((int) Math.ceil((double) totalDuration / photoDuration));
            else
                sorter = new SortingClassifier();
            PhotoCurator curator = new PhotoCurator(sorter, this);
            ItemPartitioner.Partition partition = curator.curate(items, true, resolver);
            if (totalDuration > 0)
            {
                for (Iterator<MediaItem> it = partition.primaryIterator(); it.hasNext();)
                {
                    selected.add(it.next());
                    countTime += photoDuration;
                    if (countTime >= totalDuration)
                        break;
                }
                if (selected.size() > 0 && countTime < totalDuration)
                {
                    int used = selected.size();
                    // Extra photos are capped at three minus existingCount, less those already
                    // chosen. The pre-decrement lets at most remaining items through, so with
                    // existingCount 0 and one primary photo at most two more are added, and none
                    // once the cap is met.
                    int maxMoreForDedup = Math.max(0, 3 - existingCount);
                    int remaining = maxMoreForDedup - used;
                    for (Iterator<MediaItem> it = partition.secondaryAndTertiaryIterator(); it.hasNext() && --remaining >= 0 && countTime < totalDuration;)
                    {
                        selected.add(it.next());
                        countTime += photoDuration;
                    }
                }
                else
                {
                    // This branch runs when the primary partition gave nothing, so secondary and
                    // tertiary photos fill the whole target. If the target is already met, the
                    // loop condition stops it at once.
                    for (Iterator<MediaItem> it = partition.secondaryAndTertiaryIterator(); it.hasNext() && countTime < totalDuration;)
                    {
                        selected.add(it.next());
                        countTime += photoDuration;
                    }
                }
            }
            else
            {
                // Without a positive target, all primary photos are kept, plus the same capped
                // number of others.
                for (Iterator<MediaItem> it = partition.primaryIterator(); it.hasNext();)
                    selected.add(it.next());
                int used = selected.size();
                int maxMoreForDedup = Math.max(0, 3 - existingCount);
                int remaining = maxMoreForDedup - used;
                for (Iterator<MediaItem> it = partition.secondaryAndTertiaryIterator(); it.hasNext() && --remaining >= 0;)
                    selected.add(it.next());
            }
        }

        List<PhotoSegment> photoSegments = new ArrayList<>();

        for (MediaItem item : selected)
            photoSegments.add(new PhotoSegment(item, photoDuration));

        return photoSegments;
    }

    @Override
    public void onProgress(float fraction)
    {
        listener.onProgress(this, fraction);
    }

    public interface PhotoProgressListener
    {
        void onProgress(PhotoSegmentSelector sender, float fraction);
    }
}
