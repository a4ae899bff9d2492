/*
 * Holds the item list a SelectionPipeline run produced and returns that same list instance from
 * getItems, so a caller that sorts it reorders the stored list.
 */
package com.altarel.realtimes.photobook;

import com.altarel.realtimes.MediaItem;

import app.curation.StoryBatch;

import java.util.List;

class SelectionResult {
    private final List<MediaItem> items;

    SelectionResult(List<MediaItem> items,
            List<StoryBatch> storyBatches)
    {
        this.items = items;
    }

    List<MediaItem> getItems()
    {
        return items;
    }
}
