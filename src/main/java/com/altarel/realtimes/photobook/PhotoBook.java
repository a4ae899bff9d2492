package com.altarel.realtimes.photobook;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryTitles;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.internal.MediaItemComparators;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Construct a Photobook object using the user's media content.
 * First, we filter out to leave only photos.
 * Then, we select heroes (best photos from content) based on some parameters.
 * Last, we choose cover image from the heroes.
 * Photobook is made of a title, a cover image and a number of hero frames. All of them are exposed for read usage.
 */
public class PhotoBook {
    private List<MediaItem> heroItems;
    private MediaItem coverPhoto;
    private final List<MediaItem> items;

    private String title;

    private final PhotoBookOptions options;

    /**
     * Creates a new Photobook
     * @param items Content to build Photobook from
     * @param title Photobook's title
     * @param numberOfHeroes Number of hero frames to be selected
     */
    public PhotoBook(List<MediaItem> items, String title, int numberOfHeroes) {
        this(items, title, new PhotoBookOptions(numberOfHeroes));
    }

    public PhotoBook(List<MediaItem> storyItems, String title, PhotoBookOptions options) {
        this.options = options;
        // Only photos are kept; every other media type is dropped before selection.
        this.items = filterPhotos(storyItems);
        this.title = title;

        initialize();
    }

    private List<MediaItem> filterPhotos(List<MediaItem> input) {
        List<MediaItem> output = new ArrayList<>();
        int nRemoved = 0;

        for (MediaItem mediaItem : input) {
            if (mediaItem.getMediaType() == MediaType.PHOTO) {
                output.add(mediaItem);
            } else {
                nRemoved++;
            }
        }
        RtLogger.debug("RT-PhotoBook", "PhotoBook got " + output.size() + " photos and removed " + nRemoved + " videos");

        return output;
    }

    private void selectHeroes() {
        // Clone to allow changes
        heroItems = new ArrayList<>();
        ArrayList<MediaItem> collection = new ArrayList<>(items);

        // Apply pipeline filters
        SelectionResult result = SelectionPipeline.createDefault(options.getMinSize(), options.getMaxAspectRatio()).select(collection);

        List<MediaItem> selectedMediaItems = result.getItems();
        // Best curated first, so the first targetHeroItems are the highest scores.
        Collections.sort(selectedMediaItems, MediaItemComparators.byCuration);

        int targetHeroItems = Math.min(options.getTargetNumber(), selectedMediaItems.size());

        for (int i = 0; i < targetHeroItems; i++)
            heroItems.add(selectedMediaItems.get(i));

        // Re-sort by time
        Collections.sort(heroItems, MediaItemComparators.byCreationDate);
    }

    /**
     * Generates title for the Photobook based on the contained heroes
     */
    private void generateTitle() {
        Story story = new Story(StoryType.HOME_EVENT, heroItems, "");
        StoryTitles.finalizeStory(story, null, null, null);
        title = story.getTitle();
    }

    private void initialize() {
        selectHeroes();
        pickCover();
        if (title == null || title.length() == 0) {
            generateTitle();
        }
    }

    /**
     * Get Photobook's cover image
     * @return MediaItem chosen as cover image
     */
    public MediaItem getCoverPhoto() {
        return coverPhoto;
    }

    /**
     * Get Photobook's hero frames
     * @return List of hero frames
     */
    public List<MediaItem> getHeroItems() {
        if (heroItems.size() < options.getTargetNumber()) {
            RtLogger.debug("RT-PhotoBook", "Could not create album with target number of photos. Number of photos added: " + heroItems.size());
        }
        // Returns a copy so callers cannot change the hero list.
        return new ArrayList<MediaItem>(heroItems);
    }

    /**
     * Get Photobook's title
     * @return Title of the Photobook (either given as parameter, or automatically generated)
     */
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        String formattedString = "PhotoBook = {\n";
        formattedString += "  title = \"" + title + "\"\n";
        formattedString += "  itemsCount = " + ((this.items != null) ? this.items.size() : 0) + ";\n";
        formattedString += "  herosCount = " + ((this.heroItems != null) ? this.heroItems.size() : 0) + ";\n" + "}";

        return formattedString;
    }

    /**
     * Builds from a story's own scene selection instead of the general pipeline used by
     * initialize.
     */
    public PhotoBook(Story story, int heroesCount) {
        options = new PhotoBookOptions(heroesCount);
        items = filterPhotos(story.getMediaItems());
        this.title = story.getTitle();

        selectFromStory(story);
        pickCover();
        if (title == null || title.length() == 0) {
            generateTitle();
        }
    }

    private void selectFromStory(Story story) {
        heroItems = new ArrayList<>();
        ArrayList<MediaItem> selectedItems = new ArrayList<>();
        ArrayList<MediaItem> unselectedItems = new ArrayList<>();

        List<Scene> scenes = story.getScenes();

        for (Scene scene : scenes) {
            MediaItem mediaItem = scene.getMediaItem();

            if (mediaItem.getMediaType() != MediaType.PHOTO) {
                continue;
            }

            if (scene.isSelected()) {
                selectedItems.add(mediaItem);
            } else {
                unselectedItems.add(mediaItem);
            }
        }

        // Apply pipeline filters
        SelectionResult selectedItemsResult = SelectionPipeline.createDefault(options.getMinSize(), options.getMaxAspectRatio()).select(selectedItems);
        heroItems.addAll(selectedItemsResult.getItems());

        // Add extra filtered items in case we have less then targetNumber
        if ((heroItems.size() < options.getTargetNumber()) && unselectedItems.size() > 0) {
            int nSelected = selectedItems.size();
            int targetSelectedInStory = options.getTargetNumber() - heroItems.size();

            int nUnselectedFrames = Math.min(targetSelectedInStory, unselectedItems.size());

            // Apply pipeline filters
            SelectionResult unselectedItemsResult = SelectionPipeline.createDefault(options.getMinSize(), options.getMaxAspectRatio()).select(unselectedItems);
            List<MediaItem> unselectedSelectedItems = unselectedItemsResult.getItems();
            Collections.sort(unselectedSelectedItems, MediaItemComparators.byCuration);
            for (int i = 0; i < nUnselectedFrames && i < unselectedSelectedItems.size(); i++)
                heroItems.add(unselectedSelectedItems.get(i));
        }

        // Re-sort by time
        Collections.sort(heroItems, MediaItemComparators.byCreationDate);
    }

    private void pickCover() {
        // With no heroes the cover stays null.
        if (heroItems != null && heroItems.size() > 0) {
            // Store a copy of unsorted collection
            List<MediaItem> items = new ArrayList<>(heroItems);
            Collections.sort(items, MediaItemComparators.byCuration);
            coverPhoto = items.get(0);
        }
    }
}
