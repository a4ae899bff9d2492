/*
 * Builds a Story from media items and chooses its layout by whether every item already carries
 * curation info. A fully curated list becomes a home event story that picks up to 100 hero items
 * itself. Otherwise the items are shuffled, cut to at most 100 and sorted by date. They are then
 * turned into fixed-length scenes, and up to 20 random scenes are marked as heroes.
 */
package app.media.curation;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StoryBuilder {

    public static Story createAdHocStory(List<MediaItem> mediaItems, String title) {
        return new Story(StoryType.AD_HOC, mediaItems, title);
    }

    public static Story createStory(List<MediaItem> mediaItems, String title) {
        // An empty list counts as fully curated and takes the home event path.
        return hasAllCurationInfo(mediaItems) ?
                createHomeEventStory(mediaItems, title) :
                createCuratedStory(mediaItems, title);
    }

    private static Story createHomeEventStory(List<MediaItem> mediaItems, String title) {
        Story story = new Story(StoryType.HOME_EVENT, mediaItems, title);
        story.autoSelectHeroItems(100);
        return story;
    }

    private static Story createCuratedStory(List<MediaItem> mediaItems, String title) {
        // This shuffles the caller's list in place and keeps a subList view of it, so the caller
        // sees its list reordered, and the list must support element replacement.
        mediaItems = pickRandomSubset(mediaItems);
        // Sorting the view also sorts that leading range of the backing list.
        sortByCreationDate(mediaItems);
        List<Scene> scenes = toScenes(mediaItems);
        selectHeroScenes(scenes);
        // The story is typed AD_HOC, like createAdHocStory, but carries the prepared scenes.
        Story story = new Story(StoryType.AD_HOC, mediaItems, title);
        story.setScenes(scenes);
        return story;
    }

    private static void sortByCreationDate(List<MediaItem> mediaItems) {
        Collections.sort(mediaItems, (o1, o2) -> {
            Date creationDate1 = o1.getCreationDate();
            Date creationDate2 = o2.getCreationDate();
            // A null date sorts first.
            if (creationDate1 == null) {
                return creationDate2 == null ? 0 : -1;
            }
            return creationDate2 == null ? 1 : creationDate1.compareTo(creationDate2);
        });
    }

    private static List<MediaItem> pickRandomSubset(List<MediaItem> mediaItems) {
        Collections.shuffle(mediaItems);
        return mediaItems.subList(0, Math.min(100, mediaItems.size()));
    }

    private static List<Scene> toScenes(List<MediaItem> mediaItems) {
        List<Scene> scenes = new ArrayList<>();
        for (MediaItem mediaItem : mediaItems) {
            long photoDuration = 4000;
            long maxVideoDuration = 5000;
            // Photos last 4000 and videos are capped at 5000, so a 12000 video gives 5000 and a
            // 3000 video keeps 3000; every scene starts at 0 in its item.
            long duration = MediaType.PHOTO.equals(mediaItem.getMediaType()) ?
                    photoDuration : Math.min(mediaItem.getDuration(), maxVideoDuration);
            scenes.add(new Scene(mediaItem, 0L, duration));
        }
        return scenes;
    }

    private static boolean hasAllCurationInfo(List<MediaItem> mediaItems) {
        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem.getCurationInfo() == null) {
                return false;
            }
        }
        return true;
    }

    private static void selectHeroScenes(List<Scene> scenes) {
        // Shuffling a copy keeps the scene list in date order while picking heroes at random; the
        // Scene objects are shared, so the selection shows in the original list.
        List<Scene> scenesCopy = new ArrayList<>(scenes);
        Collections.shuffle(scenesCopy);
        int maxHeroes = 20;
        for (int i = 0; i < maxHeroes && i < scenesCopy.size(); i++) {
            scenesCopy.get(i).setSelected(true);
        }
    }
}
