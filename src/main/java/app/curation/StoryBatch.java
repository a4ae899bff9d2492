/*
 * Built, within its package only, from a context code and eligible items.
 */
package app.curation;

import com.altarel.realtimes.MediaItem;

import java.util.List;

public class StoryBatch {
  StoryBatch(final String contexCode, final List<MediaItem> eligibleItems) {
  }
}
