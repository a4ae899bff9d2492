/*
 * Picks up to `limit` items spread across events. Items are date-sorted, and highlights and
 * low-scored items are collected by the parent. The items are then grouped into events, and one
 * item is polled from each event of three or more items, largest queue first. If fewer than
 * `limit` result, strong groups are polled round-robin up to two thirds of `limit`. Any remaining
 * gap is filled with the highest-scored items still queued.
 */
package app.curation;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventGroupSelector extends SortingClassifier {
    private int limit;
    private static Comparator<ElementalEventItemGroup> BY_QUEUE_SIZE = new Comparator<ElementalEventItemGroup>() {
        @Override
        public int compare(ElementalEventItemGroup x, ElementalEventItemGroup y) {
            // Descending order of queue size, so the group with the most queued items sorts first.
            return y.getQueueSize() - x.getQueueSize();
        }
    };

    public EventGroupSelector(int limit) {
        this.limit = limit;
    }

    @Override
    public ItemPartitioner.Partition partition(List<MediaItem> items) {
        // Sorts the caller's list in place, so the caller sees it in date order afterwards.
        Collections.sort(items, dateComparator);

        List<MediaItem> highlights = getHighlights(items);
        List<MediaItem> low = removeLowScored(items);

        List<ElementalEventItemGroup> groups = EventGrouper.groupIntoEvents(items);
        List<MediaItem> bestEach = pickGroupBest(groups);

        // Enough groups of three or more already give `limit` items, so neither fill step runs.
        if(bestEach.size() >= limit) {
            return new ItemPartitioner.Partition(bestEach, low, highlights);
        }

        // Strong groups are drawn on before leftover items, so events stay spread out before score
        // alone decides.
        fillWithGroups(bestEach, groups);

        fillFromRemaining(bestEach,groups);

        return new ItemPartitioner.Partition(bestEach, low, highlights);
    }

    void fillFromRemaining(List<MediaItem> bestEach, List<ElementalEventItemGroup> groups) {
        List<MediaItem> remaining = new ArrayList<>();
        for (ElementalEventItemGroup group : groups) {
            remaining.addAll(group.getQueuedItems());
        }
        Collections.sort(remaining, scoreComparator);

        // Stops at `limit` or when the queued items run out, so the result can be shorter than
        // `limit`.
        for(int i=0; i < remaining.size() && bestEach.size() < limit; i++) {
            bestEach.add(remaining.get(i));
        }
    }

    List<MediaItem> pickGroupBest(List<ElementalEventItemGroup> groups) {
        List<MediaItem> bestEach = new ArrayList<>();
        Collections.sort(groups, BY_QUEUE_SIZE);
        for (ElementalEventItemGroup group : groups) {
            // Groups with fewer than three items give nothing here, but their queued items can
            // still be used by `fillFromRemaining`.
            if (group.getItemCount() >= 3 && bestEach.size() < limit) {
                bestEach.add(group.pollNextItem());
            }
        }
        return bestEach;
    }

    void fillWithGroups(List<MediaItem> bestEach, List<ElementalEventItemGroup> groups) {
        boolean flag = true;
        // Example: `limit` 10 gives `minLimit` 6 by truncation. Each pass re-sorts the groups and
        // polls one item from every strong group. The loop ends when a pass adds nothing or six
        // items are reached.
        int minLimit = (int) (limit * 0.66);
        while(flag && bestEach.size() < minLimit) {
            Collections.sort(groups, BY_QUEUE_SIZE);
            flag = false;
            for(int i = 0; i < groups.size() && bestEach.size() < minLimit; i++) {
                if(isStrongGroup(groups.get(i))) {
                    bestEach.add(groups.get(i).pollNextItem());
                    flag = true;
                }
            }
        }
    }

    boolean isStrongGroup(ElementalEventItemGroup group) {
        // A strong group has at least three queued items. Its played count must be below a third
        // of its item count and no more than `limit` times 0.33 truncated. Example: `limit` 10
        // allows at most 3 played.
        return group.getQueueSize() >= 3 && group.getPlayedCount() < group.getItemCount() * 0.33 && (int) (limit * 0.33) >= group.getPlayedCount();
    }
}
