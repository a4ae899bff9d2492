package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A story built around single media items, which hands out its items ordered by curation score.
 */
public class ElementalStory extends Story {

	/**
	 * Ordered by highest curation score first. Every added item must have non-null curation info,
	 * or the comparator throws.
	 */
	private PriorityQueue<MediaItem> mNonSelectedItems;
	private List<MediaItem> mSelectedItems;
	
	/**
	 * Constructor
	 * @param mediaItem Media item the story starts with
	 */
	public ElementalStory(MediaItem mediaItem) {
		super(StoryType.AWAY_EVENT, new ArrayList<MediaItem>(Collections.singletonList(mediaItem)), "");
		mNonSelectedItems = new PriorityQueue<MediaItem>(10, new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				// Never returns 0, so equal scores have no fixed order between them.
				if(rhs.getCurationInfo().getScore() < lhs.getCurationInfo().getScore())
					return -1;
				else
					return 1; 
			}
		});
		// The seed item is queued here as well as being passed to the super constructor.
		mNonSelectedItems.add(mediaItem);
		mSelectedItems = new ArrayList<MediaItem>();
	}

    public List<MediaItem> getNonSelectedItems() {
        // Return a copy so that caller does not modify the queue itself
        return new ArrayList<MediaItem>(mNonSelectedItems);
    }
	
	@Override
	protected void addMediaItem(MediaItem mediaItem) {
		super.addMediaItem(mediaItem);
		// Keeps the queue in step with the story's item list. Items are queued unselected.
		mNonSelectedItems.add(mediaItem);
	}
	
	public int getNonSelectedCount() {
		return mNonSelectedItems.size();
	}
	
	public int getSelectedCount() {
		return mSelectedItems.size();
	}	
	
	public MediaItem selectNextItem() {
		
		// On an empty queue poll returns null, and that null is still added to the selected list
		// and counted.
		MediaItem ret = mNonSelectedItems.poll();
		mSelectedItems.add(ret);
		return ret;
	}
	
	public int getItemCount() {
		return getItems().size();
	}
}
