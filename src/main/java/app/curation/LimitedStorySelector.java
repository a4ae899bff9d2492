/*
 * Curates photos up to a fixed limit. Items are sorted by date and passed through
 * removeDuplicates, removeBlurry and removeNonPersonal, whose results are returned as the
 * classified lists; the rest are grouped into stories. The first stage takes one item from each
 * story of at least three items. If that leaves the result short of the limit, rounds of one item
 * per eligible story run until about two thirds of the limit, and then unselected items in
 * BY_SCORE order fill the rest. Both story stages rank stories by how many unselected items they
 * still hold.
 */
package app.curation;

import com.altarel.realtimes.ElementalStory;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemGrouper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LimitedStorySelector extends PhotoCuration {
  /**
   * Puts stories with more unselected items first: counts 5 and 2 give 2 - 5 = -3, so the story
   * with five sorts ahead.
   */
  private static Comparator<ElementalStory> storyOrder;
  private int limit;

  public LimitedStorySelector(final int limit) {
    this.limit = limit;
  }

  void fillToTwoThirds(final List<MediaItem> topItems, final List<ElementalStory> stories) {
    // Truncates, so a limit of 10 gives 6 and a limit of 1 gives 0, which skips this stage.
    final int twoThirdsLimit = (int)(this.limit * 0.66);
    boolean madeProgress = true;
    // Stops after a pass in which no story was eligible, since further passes could not change
    // anything.
    while (madeProgress && topItems.size() < twoThirdsLimit) {
      Collections.sort(stories, LimitedStorySelector.storyOrder);
      madeProgress = false;
      for (int i = 0; i < stories.size() && topItems.size() < twoThirdsLimit; ++i) {
        if (this.isEligible(stories.get(i))) {
          final MediaItem mi = stories.get(i).selectNextItem();
          topItems.add(mi);
          madeProgress = true;
        }
      }
    }
  }

  void fillFromSorted(final List<MediaItem> topItems, final List<ElementalStory> stories) {
    final List<MediaItem> allItems = new ArrayList<MediaItem>();
    for (final ElementalStory story : stories) {
      allItems.addAll(story.getNonSelectedItems());
    }
    // Items come only from the stories' unselected sets, and the loop stops at the full limit
    // rather than two thirds.
    Collections.sort(allItems, BY_SCORE);
    for (int i = 0; i < allItems.size() && topItems.size() < this.limit; ++i) {
      topItems.add(allItems.get(i));
    }
  }

  @Override
  public ClassifiedItems curate(final List<MediaItem> mediaItems) {
    Collections.sort(mediaItems, BY_DATE);
    final List<MediaItem> duplicate = this.removeDuplicates(mediaItems);
    final List<MediaItem> blurry = this.removeBlurry(mediaItems);
    final List<MediaItem> nonPersonal = this.removeNonPersonal(mediaItems);
    final List<ElementalStory> stories = MediaItemGrouper.groupMediaItems(mediaItems);
    final List<MediaItem> topItems = this.selectTopStories(stories);
    if (topItems.size() >= this.limit) {
      return new ClassifiedItems(topItems, blurry, duplicate, nonPersonal);
    }
    this.fillToTwoThirds(topItems, stories);
    this.fillFromSorted(topItems, stories);
    return new ClassifiedItems(topItems, blurry, duplicate, nonPersonal);
  }

  List<MediaItem> selectTopStories(final List<ElementalStory> elementalStories) {
    final List<MediaItem> topItems = new ArrayList<MediaItem>();
    Collections.sort(elementalStories, LimitedStorySelector.storyOrder);
    for (final ElementalStory story : elementalStories) {
      if (story.getItemCount() >= 3 && topItems.size() < this.limit) {
        topItems.add(story.selectNextItem());
      }
    }
    return topItems;
  }

  boolean isEligible(final ElementalStory story) {
    final int eligibleItems = (story.getNonSelectedCount() >= 3) ? 1 : 0;
    if (eligibleItems == 0) {
      return false;
    }
    // A story of 9 items with at least three unselected passes with 2 selected (2 < 2.97) but
    // fails with 3; with a limit of 10, the cap below also allows at most 3.
    final boolean meetsMaxSelectedRequirement = story.getSelectedCount() < story.getItemCount() * 0.33;
    if (!meetsMaxSelectedRequirement) {
      return false;
    }
    final int maxSelected = (int)(this.limit * 0.33);
    return maxSelected >= story.getSelectedCount();
  }
  
  static {
        LimitedStorySelector.storyOrder = new Comparator<ElementalStory>() {
          @Override
          public int compare(final ElementalStory object1, final ElementalStory object2) {
            return object2.getNonSelectedCount() - object1.getNonSelectedCount();
          }
        };
  }
}
