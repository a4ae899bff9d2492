/*
 * Group that holds each item both in the plain item list and in a priority queue ordered by
 * vivacity, highest first. pollNextItem draws from the queue and records each drawn item in the
 * played list. Items have to come in through the constructor or addMediaItem so that the list and
 * the queue stay in step.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class ElementalEventItemGroup extends MediaItemGroup {

    private PriorityQueue<MediaItem> mItemQueue;
    private List<MediaItem> mPlayedItems;

    public ElementalEventItemGroup(MediaItem item) {
        super();
        mMediaItems = new ArrayList<MediaItem>();
        mMediaItems.add(item);
        mItemQueue = new PriorityQueue<MediaItem>(10, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem lhs, MediaItem rhs) {
                // A higher vivacity compares as smaller, so the queue head is the most vivacious
                // item; vivacities 3 and 7 yield 7 first.
                return (rhs.getVivacity() < lhs.getVivacity()) ? -1 : 1;
            }
        });
        mItemQueue.add(item);
        mPlayedItems = new ArrayList<MediaItem>();
    }

    public List<MediaItem> getQueuedItems() {
        // The copy keeps the queue's internal heap order, not sorted order, and changing it leaves
        // the queue untouched.
        return new ArrayList<MediaItem>(mItemQueue);
    }

    @Override
    public void addMediaItem(MediaItem item) {
        mMediaItems.add(item);
        mItemQueue.add(item);
    }

    public int getQueueSize() {
        return mItemQueue.size();
    }

    public int getPlayedCount() {
        return mPlayedItems.size();
    }

    public MediaItem pollNextItem() {
        // On an empty queue poll returns null, and that null is still appended to the played list.
        MediaItem item = mItemQueue.poll();
        mPlayedItems.add(item);
        return item;
    }

    /**
     * Counts every item ever added, whatever has been polled.
     */
    public int getItemCount() {
        return mMediaItems.size();
    }
}
