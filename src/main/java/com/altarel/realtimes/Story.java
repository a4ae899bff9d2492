package com.altarel.realtimes;

import com.altarel.realtimes.aistories.EnhancedStoryBuilder;
import com.altarel.realtimes.internal.MediaItemComparators;
import com.altarel.realtimes.internal.StreamCodecs;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SceneProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;
import com.altarel.realtimes.tracking.CountedEvent;
import com.altarel.util.RtLogger;

import app.curation.ClassifiedItems;
import app.curation.LimitedStorySelector;
import app.curation.PhotoCuration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A Story.
 *
 * <p> A story is a collection of <em>MediaItems</em> together with its selected hero items,
 * scenes, theme and title. Its identifier is derived from the story type and the earliest
 * creation date of its items.</p>
 */
public class Story
        implements Serializable {

    private static final long serialVersionUID = 1L;

    //
    // Constants.
    //

    private static final int INTERNAL_OBJECT_VERSION = 3; // 2 adds storyScoreInfo, 3 the template name and title
    private static final String PREFIX_ADHOC = "adhoc/";
    private static final String PREFIX_FLASHBACK = "flashback/";
    private static final String PREFIX_TRIP = "trip/";
    private static final String PREFIX_EVENT = "event/";
    private static final String PREFIX_PHOTO_COLLAGE = "collage/";
    private static final String SCHEME_REALTIMES_VIDEO = "rltms://"; // rltms: realtimes video
    private static final int MAX_HERO_ITEMS = 300;

    //
    // The story's object properties.
    //

    private String templateName = "Location/Quality";
    private String templateTitle;
    private StoryType mStoryType;
    private transient StoryLocations mLocations; // set of locations associated with items
    private StoryGenerationType generationType;

    // storyScoreInfo will be calculated by curation.
    // It is null before we calculate it.
    private StoryScoreInfo storyScoreInfo;

    private String mIdentifier; // story identifier

    private String mTitle; // story title (User may change title if desired)

    private boolean mTitleIsAutoDateBased; // is the story's title based on date?

    private Date mStartDate; // earliest creation date of the media items

    private Date mEndDate; // latest creation date of the media items

    private Theme mTheme; // story theme

    private List<MediaItem> mRepresentativeItems; // list of representative media items

    private List<MediaItem> mMediaItems; // list of story MediaItems

    private List<MediaItem> mHeroItems; // list of story HeroItems

    private List<Scene> mScenes; // list of scenes

    /**
     * Not serialised, so after deserialization it is null until populateIdentifiersToMediaItems
     * runs.
     */
    private transient Map<String, MediaItem> mIdentifiersToMediaItems; // maps from the identifier to the actual
    // media item of this story

    private transient EdgeDateKeeper mEdgeDateKeeper;

    //region Constructors

    //
    // Constructors.
    //

    /**
     * Construct a story of the given type with standard generation.
     *
     */
    public Story(StoryType storyType, List<MediaItem> mediaItems, String title) {
        this(storyType, StoryGenerationType.STANDARD, null, null, mediaItems, title);
    }

    /**
     * Construct a story with/without tags.
     *
     */
    public Story(StoryType storyType, StoryGenerationType generationType, String template, String templateTitle, List<MediaItem> mediaItems, String title) {

        if (mediaItems == null) {
            throw new IllegalArgumentException();
        }

        if (title == null) {
            throw new IllegalArgumentException();
        }

        mTitle = title;
        mStoryType = storyType;
        this.generationType = generationType;
        if (template != null) {
            this.templateName = template;
        } else {
            this.templateName = "Location/Quality";
        }
        this.templateTitle = templateTitle;
        mTheme = new Theme();

        mMediaItems = new ArrayList<MediaItem>(mediaItems);
        populateIdentifiersToMediaItems();

        // set story identifier
        computeIdentifier();

        // for ad-hoc movies, media items are the hero items
        if (storyType == StoryType.AD_HOC) {
            setHeroItems(mMediaItems);
        }
    }

    Story(StoryType storyType, StoryGenerationType generationType) {
        mStoryType = storyType;
        this.generationType = generationType;
        this.templateName = "Location/Quality";
        mMediaItems = new ArrayList<MediaItem>();
        populateIdentifiersToMediaItems();
    }

    //endregion

    //region Story creation methods

    public static Story fromBytes(byte[] bytes) {
        try {
            return fromStoryProxy(new StoryProxy(bytes));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Story fromStoryProxy(StoryProxy p) {
        List<MediaItem> items = new ArrayList<>();
        for (MediaItemProxy mp : p.getMediaItems()) {
            items.add(MediaItem.fromProxy(mp));
        }

        // Types are carried by ordinal, so reordering StoryType or StoryGenerationType changes the
        // meaning of stored stories.
        StoryType type = StoryType.values()[p.getStoryType()];
        StoryGenerationType generationType = StoryGenerationType.values()[p.getGenerationType()];

        Story story = new Story(type, generationType, p.getTemplateName(), p.getTemplateTitle(), items, p.getTitle());
        String storyId = p.getIdentifier();

        // A stored identifier overrides the one computed from the dates, so a story keeps its
        // identity across serialization.
        if (storyId != null) {
            story.mIdentifier = storyId;
        }

        ThemeProxy theme = p.getTheme();
        if (theme != null) {
            story.mTheme = Theme.fromThemeProxy(theme);
        }

        story.mRepresentativeItems = new ArrayList<>();
        List<Scene> scenes = new ArrayList<>();

        List<SceneProxy> sp = p.getScenes();
        if (sp != null) {
            for (SceneProxy s : sp) {
                scenes.add(Scene.fromProxy(s));
            }
        }
        story.mScenes = scenes;

        return story;
    }

    private void dumpCachedProperties() {
        mEndDate = null;
        mStartDate = null;
        mIdentifier = null;
        invalidateDateEdgeKeeper();
    }

    // Used to select the best media item from a list of items.
    private MediaItem getBestItem(List<MediaItem> mediaItems) {

        List<MediaItem> photos = new ArrayList<>();
        List<MediaItem> videos = new ArrayList<>();

        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem.getMediaType() == MediaType.PHOTO) {
                photos.add(mediaItem);
            } else {
                videos.add(mediaItem);
            }
        }

        Collections.sort(photos, PhotoCuration.BY_SCORE);
        Collections.sort(videos, PhotoCuration.BY_SCORE);

        if (!photos.isEmpty()) {
            return photos.get(0);
        }

        // Throws if the list is empty; callers pass only non-empty groups.
        return videos.get(0);
    }

    private List<MediaItem> getCurationDescSortedCopyOfMediaItems(List<MediaItem> srcMediaItems) {

        List<MediaItem> ret = new ArrayList<MediaItem>(srcMediaItems);
        Collections.sort(ret, PhotoCuration.BY_SCORE);

        return ret;
    }

    private CurationInfo getDummyCurationInfo(MediaType type, Random random) {
        if (type == MediaType.PHOTO) {

            // Ranging from -0.1 to -0.2
            float sharpness = -0.1f - random.nextFloat() / 10;
            float score = -0.1f - random.nextFloat() / 10;
            Signature signature = new Signature(new byte[8], true);
            return new CurationInfo(signature, sharpness, score, 0, "dummy", false);
        }
        return new CurationInfo(1.0f, new VideoSegmentScore[]{}, "dummy", false);
    }

    private EdgeDateKeeper getEdgeDateKeeper() {
        if (mEdgeDateKeeper == null) {
            mEdgeDateKeeper = new EdgeDateKeeper();
        }
        return mEdgeDateKeeper;
    }

    /**
     * Returns a long number that represents this group, based on its start date
     */
    private long getGroupStartDateNumber() {
        Date date = getStartDate();
        return date != null ? date.getTime() : 0;
    }

    private MediaItem getMediaItemForIdentifier(String identifier) {
        return mIdentifiersToMediaItems.get(identifier);
    }

    private List<MediaItem> getPhotos(List<MediaItem> photos) {
        List<MediaItem> onlyPhotos = new ArrayList<>();
        for (MediaItem item : photos) {
            if (item.getMediaType() == MediaType.PHOTO) {
                onlyPhotos.add(item);
            }
        }
        return onlyPhotos;
    }

    /**
     * Stories with more than three hero items lose score: 4 items cost 0.6, 5 items 0.2, 6 or more
     * nothing, up to three a full point.
     */
    private float getSizePenalty() {
        if (mHeroItems.size() <= 3)
            return 1;
        else if (mHeroItems.size() == 4)
            return 0.6f;
        else if (mHeroItems.size() == 5)
            return 0.2f;
        return 0;
    }

    private void invalidateDateEdgeKeeper() {
        mEdgeDateKeeper = null;
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // The version number written first by writeObject decides whether a storyScoreInfo object
        // and the template fields follow; the fields must be read in exactly the order writeObject
        // writes them.
        int version = in.readInt();

        mIdentifier = StreamCodecs.readNullableString(in);
        mTitle = StreamCodecs.readNullableString(in);
        mTitleIsAutoDateBased = in.readBoolean();

        mStartDate = (Date) in.readObject();
        mEndDate = (Date) in.readObject();
        mStoryType = (StoryType) in.readObject();
        mTheme = (Theme) in.readObject();
        mMediaItems = (List<MediaItem>) in.readObject();
        mRepresentativeItems = (List<MediaItem>) in.readObject();
        mHeroItems = (List<MediaItem>) in.readObject();
        mScenes = (List<Scene>) in.readObject();
        generationType = (StoryGenerationType) in.readObject();

        // story score is only present from version 2 on
        if (version >= 2) {
            storyScoreInfo = (StoryScoreInfo) in.readObject();
        }

        // the template name and title from version 3 on
        if (version >= 3) {
            templateName = StreamCodecs.readNullableString(in);
            templateTitle = StreamCodecs.readNullableString(in);
        }

        populateIdentifiersToMediaItems();
    }

    private void removeDummyAnalysis(List<MediaItem> items) {
        for (MediaItem i : items) {
            if (i.getCurationInfo() != null && i.getCurationInfo().getVersion().equals("dummy"))
                i.setCurationInfo(null);
        }
    }

    /**
     * Photos and videos are expected to be sorted best first, since the first entries of each list
     * are taken. Each media kind present gets at least one slot, even if the quota leaves it none.
     */
    private void selectHeroItems(int maxItems, List<MediaItem> photos, List<MediaItem> videos, int photosCount) {
        int selectedPhotos = 0;
        int selectedVideos = 0;
        int selectedItems = Math.min(maxItems, photos.size() + videos.size());

        selectedPhotos = Math.min(photosCount, photos.size());
        selectedVideos = Math.min(videos.size(), selectedItems - selectedPhotos);

        // Forcing one video and one photo can push the sum over maxItems; the block below takes
        // the surplus from whichever kind has more slots. Example: maxItems 1, one photo and one
        // video gives sum 2, so the video is dropped.
        if (selectedVideos == 0 && videos.size() > 0) {
            selectedVideos = selectedVideos + 1;
        }
        if (selectedPhotos == 0 && photos.size() > 0) {
            selectedPhotos = selectedPhotos + 1;
        }
        int sum = selectedPhotos + selectedVideos;
        if (sum > maxItems) {
            int n = sum - maxItems;
            if (selectedPhotos > selectedVideos) {
                selectedPhotos = selectedPhotos - n;
            } else {
                selectedVideos = selectedVideos - n;
            }
        }

        for (int i = 0; i < selectedPhotos; i++)
            mHeroItems.add(photos.get(i));
        for (int i = 0; i < selectedVideos; i++)
            mHeroItems.add(videos.get(i));

        // sort the hero items by date
        Collections.sort(mHeroItems, MediaItemComparators.byCreationDate);
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Bump INTERNAL_OBJECT_VERSION whenever a field is added, and keep the write order
        // identical to readObject, which reads each field only from the version that added it.
        out.writeInt(INTERNAL_OBJECT_VERSION);

        StreamCodecs.writeNullableString(out, mIdentifier);
        StreamCodecs.writeNullableString(out, mTitle);
        out.writeBoolean(mTitleIsAutoDateBased);

        out.writeObject(mStartDate);
        out.writeObject(mEndDate);
        out.writeObject(mStoryType);
        out.writeObject(mTheme);
        out.writeObject(mMediaItems);
        out.writeObject(mRepresentativeItems);
        out.writeObject(mHeroItems);
        out.writeObject(mScenes);
        out.writeObject(generationType);

        // write story score
        out.writeObject(storyScoreInfo);

        StreamCodecs.writeNullableString(out, templateName);
        StreamCodecs.writeNullableString(out, templateTitle);
    }

    //endregion

    //region Package Methods

    void addItemToLocation(MediaItem mediaItem) {
        initializeLocations();
        mLocations.addItem(mediaItem);
    }

    /**
     * Appends a given media item to this story.
     */
    void addMediaItem(MediaItem mediaItem) {

        // dump some of our cached state
        dumpCachedProperties();

        // add media item
        List<MediaItem> items = getItems();
        items.add(mediaItem);
        mIdentifiersToMediaItems.put(mediaItem.getIdentifier(), mediaItem);
    }

    public void autoSelectHeroItems(int heroSize) {

        mHeroItems = new ArrayList<>();
        // Items without analysis get random negative scores here so that sorting by score puts
        // them behind analysed items; the seed is the story start date, so the same story ranks
        // them the same way every time. An empty story has no start date and uses 0 as the seed.
        fillInWithDummyAnalysis(mMediaItems);

        heroSize = Math.min(heroSize, MAX_HERO_ITEMS);

        List<MediaItem> photos = new ArrayList<>();
        List<MediaItem> videos = new ArrayList<>();
        for (MediaItem mediaItem : mMediaItems) {
            if (mediaItem.getMediaType() == MediaType.PHOTO) {
                photos.add(mediaItem);
            } else {
                videos.add(mediaItem);
            }
        }

        Collections.sort(videos, PhotoCuration.BY_SCORE);

        int photosCount = photos.size();
        int videosCount = videos.size();

        CountedEvent totalPhotosCountEvent = new CountedEvent(CountedEvent.CountedEventType.TOTAL_PHOTOS_COUNT);
        totalPhotosCountEvent.setCount(photosCount);
        RealTimesSDK.dispatchEvent(totalPhotosCountEvent);

        CountedEvent totalVideosCountEvent = new CountedEvent(CountedEvent.CountedEventType.TOTAL_VIDEOS_COUNT);
        totalVideosCountEvent.setCount(videosCount);
        RealTimesSDK.dispatchEvent(totalVideosCountEvent);

        // photos get a share of the hero slots proportional to their share of all items, at least one
        int totalCount = videosCount + photosCount;
        // Example: 6 photos, 4 videos, heroSize 5 gives round(0.6 * 5) = 3 photo slots; with
        // photos present the result is at least 1, but never more than photosCount. With no items
        // at all, totalCount is 0 and the float division yields NaN, which Math.round maps to 0,
        // so the result is 0.
        int totalSelectedPhotosCount = Math.min(photosCount,
                Math.max(1, Math.round((float) photosCount / totalCount * Math.min(heroSize, totalCount))));

        // For trip stories the selector is built with the photo quota, so curation itself already
        // limits how many photos come back.
        PhotoCuration photoCuration = getStoryType() == StoryType.TRIP_EVENT ?
                new LimitedStorySelector(totalSelectedPhotosCount) : new PhotoCuration();

        ClassifiedItems classifiedItems = photoCuration.curate(photos);

        List<MediaItem> blurryItems = classifiedItems.getBlurry();
        int blurry_items_count = blurryItems != null ?
                blurryItems.size() : 0;

        if (blurry_items_count != 0) {
            CountedEvent blurryPhotosCountEvent = new CountedEvent(CountedEvent.CountedEventType.BLURRY_PHOTOS_COUNT);
            blurryPhotosCountEvent.setCount(blurry_items_count);
            RealTimesSDK.dispatchEvent(blurryPhotosCountEvent);
        }

        List<MediaItem> duplicateItems = classifiedItems.getDuplicates();
        int duplicated_items_count = duplicateItems != null ?
                duplicateItems.size() : 0;

        if (duplicated_items_count != 0) {
            CountedEvent duplicatePhotosCountEvent = new CountedEvent(CountedEvent.CountedEventType.DUPLICATES_PHOTOS_COUNT);
            duplicatePhotosCountEvent.setCount(duplicated_items_count);
            RealTimesSDK.dispatchEvent(duplicatePhotosCountEvent);
        }


        List<MediaItem> nonpersonalItems = classifiedItems.getNonPersonal();
        int nonpersonal_items_count = nonpersonalItems != null ? nonpersonalItems.size() : 0;

        if (nonpersonal_items_count != 0) {
            CountedEvent nonpersonalPhotosCountEvent = new CountedEvent(CountedEvent.CountedEventType.NON_PERSONAL_PHOTOS_COUNT);
            nonpersonalPhotosCountEvent.setCount(nonpersonal_items_count);
            RealTimesSDK.dispatchEvent(nonpersonalPhotosCountEvent);
        }

        // The curated photos replace the raw list, so hero selection only sees items returned by
        // the classifier's first iterator, in that order.
        photos.clear();

        for (Iterator<MediaItem> iterator = classifiedItems.selectedIterator(); iterator.hasNext(); ) {
            photos.add(iterator.next());
        }

        // selectHeroItems is skipped for an empty story, leaving mHeroItems empty and the score
        // null.
        if (photos.size() + videos.size() > 0) {
            selectHeroItems(heroSize, photos, videos, totalSelectedPhotosCount);
        }

        // Dummy curation info was only needed for sorting and curation; it is stripped before
        // scoring, so items that had no real analysis leave calculateStoryScoreImpl returning
        // null.
        removeDummyAnalysis(mMediaItems);

        storyScoreInfo = calculateStoryScoreImpl();
    }

    public void calculateStoryScore() throws RealTimesException {
        if (mHeroItems == null || mHeroItems.size() == 0) {
            throw new RealTimesException("Error calculating story score: hero items not selected!");
        }

        for (MediaItem item : mHeroItems) {
            if (item.getCurationInfo() == null) {
                throw new RealTimesException("Error calculating story score: Story is not curated!");
            }
        }

        storyScoreInfo = calculateStoryScoreImpl();
    }

    void computeIdentifier() {
        long groupNumber = getGroupStartDateNumber();
        String prefix;
        switch (mStoryType) {
            case HOME_EVENT:
            case AWAY_EVENT:
                prefix = PREFIX_EVENT;
                break;
            case TRIP_EVENT:
                prefix = PREFIX_TRIP;
                break;
            case FLASHBACK:
                prefix = PREFIX_FLASHBACK;
                break;
            case AD_HOC:
                prefix = PREFIX_ADHOC;
                // Stories of the same type with the same earliest date get the same identifier,
                // except ad-hoc ones.
                if (mIdentifier == null) {
                    groupNumber = new Date().getTime();
                } else {
                    return;
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        mIdentifier = SCHEME_REALTIMES_VIDEO + prefix
                + Long.toString(groupNumber);
    }

    /**
     * Creates a story that has all hero items enhanced with tags.
     *
     * @param numberOfSelectedItems number of items user has selected (could be 0)
     */
    public void createTagEnhancedStory(int numberOfSelectedItems) {

        ArrayList<MediaItem> mediaItemsCopy = new ArrayList<>();
        mediaItemsCopy.addAll(mMediaItems);

        // Enhancement only works on photos; the full list is kept so it can be restored when
        // tagging fails.
        mMediaItems = getPhotos(mMediaItems);

        int originalSize = mediaItemsCopy.size();
        int samplesSize = mMediaItems.size();

        if (numberOfSelectedItems == 0) {
            autoSelectHeroItems(mMediaItems.size());
        } else {
            autoSelectHeroItems(numberOfSelectedItems);
        }

        EnhancedStoryBuilder enhancedStoryBuilder = new EnhancedStoryBuilder(this);
        boolean storyEnhanced = enhancedStoryBuilder.enhanceWithTags();


        if (storyEnhanced) {
            generationType = StoryGenerationType.ENHANCED;
            RtLogger.debug("EnhancedStory", "Tags enhanced story generated: " + getTitle());
            storyScoreInfo = calculateStoryScoreImpl();
        } else {
            RtLogger.debug("EnhancedStory", "Standard story generated: " + getTitle());
            // Restore story
            mMediaItems = mediaItemsCopy;
            // Restoring reruns selection with the caller's count; with 0 this differs from the
            // first pass, which used the photo count.
            autoSelectHeroItems(numberOfSelectedItems);
        }
    }

    /**
     * Return the number of <em>MediaItems</em>s in the story.
     */
    int getCount() {
        return mMediaItems.size();
    }

    /**
     * Returns a Date object representing the latest time for all items in this story.
     */
    public Date getEndDate() {
        if (mEndDate == null) {
            mEndDate = getEdgeDateKeeper().getLatestDate();
        }
        return mEndDate;
    }

    public StoryGenerationType getGenerationType() {
        return generationType;
    }

    /**
     * Returns a list of the <em>HeroItem</em>s for this story.
     */
    public List<MediaItem> getHeroItems() {

        // if hero items are not selected and media items are initialized,
        // make the selection
        if (mHeroItems == null && mMediaItems != null) {
            // if this is add-hoc story media items are going to be used as a
            // hero items
            if (mStoryType == StoryType.AD_HOC) {
                setHeroItems(mMediaItems);
            } else {
                autoSelectHeroItems(MAX_HERO_ITEMS);
            }
        }
        return new ArrayList<>(mHeroItems);
    }

    /**
     * Returns the story identifier.
     */
    public String getIdentifier() {
        if (mIdentifier == null) {
            computeIdentifier();
        }
        return mIdentifier;
    }

    /**
     * Return a list of all MediaItems in this story.
     */

    List<MediaItem> getItems() {
        return mMediaItems;
    }

    /**
     * Returns a copy of the last item in the story's item list.
     */
    public MediaItem getLastItem() {
        MediaItem returnedMediaItem = null;
        List<MediaItem> mediaItems = getItems();
        int i = mediaItems.size();
        if (i > 0) {
            // Returns a new MediaItem built from the last item, or null for an empty story.
            returnedMediaItem = mediaItems.get(--i);
            returnedMediaItem = new MediaItem(returnedMediaItem);
        }
        return returnedMediaItem;
    }

    /**
     * Return the locations associated with this story.
     */
    StoryLocations getLocations() {
        initializeLocations();
        return mLocations;
    }

    int getLocationsCount() {
        initializeLocations();
        return mLocations.getLocationCount();
    }

    /**
     * Get a list of all MediaItems in this story.
     */
    public List<MediaItem> getMediaItems() {
        return new ArrayList<MediaItem>(mMediaItems);
    }

    /**
     * Returns up to <em>max</em> <em>MediaItem</em>s that are representative of this story.
     * If the story has no more hero items than <em>max</em>, all hero items are returned.
     * Otherwise the hero items are sorted by date, split into <em>max</em> consecutive groups
     * and the best item of each group is returned, photos being preferred over videos.
     * <p>
     * <B>Warning:</B> Calling this method changes the default values of each media items
     * analysis
     */
    public List<MediaItem> getRepresentativeItems(int max) {

        if (mHeroItems == null || mHeroItems.size() == 0) {
            autoSelectHeroItems(MAX_HERO_ITEMS);
        }
        // Keep a sorted list of hero items
        List<MediaItem> heroItems = new ArrayList<MediaItem>(mHeroItems);
        fillInWithDummyAnalysis(heroItems);

        if (max >= heroItems.size()) {
            // The returned list is a copy that still carries the dummy analysis, which stays on
            // the shared MediaItem objects because removeDummyAnalysis is not reached on this
            // path.
            return heroItems;
        }

        // Sort items for date sequence
        Collections.sort(heroItems, MediaItemComparators.byCreationDate);

        // Take the best item of each group, by date.
        List<MediaItem> ret = new ArrayList<>();
        int groupSize = heroItems.size() / max;
        int remaining = heroItems.size() % max;

        // Splits the date-sorted hero items into max consecutive groups; the first (size % max)
        // groups get one extra item. Example: 10 items, max 3 gives groups of 4, 3 and 3. max must
        // be positive here, otherwise the division throws or no group is formed.
        for (int cur = 0; cur < heroItems.size(); ) {
            int end = cur + groupSize + (remaining > 0 ? 1 : 0);
            List<MediaItem> group = heroItems.subList(cur, end);
            MediaItem bestItem = getBestItem(group);
            ret.add(bestItem);
            cur = end;
            remaining--;
        }

        // Delete dummy item analysis
        removeDummyAnalysis(heroItems);

        return ret;
    }

    /**
     * Returns the scene list
     */
    public List<Scene> getScenes() {
        if (mScenes != null) {
            return new ArrayList<Scene>(mScenes);
        }
        return null;
    }

    public StoryScoreInfo getScoreInfo() {
        return storyScoreInfo;
    }

    /**
     * Returns list of selected scenes
     */
    public List<Scene> getSelectedScenes() {
        if (mScenes != null) {
            List<Scene> selectedScenes = new ArrayList<Scene>();
            for (Scene s : mScenes) {
                if (s.isSelected()) {
                    selectedScenes.add(s);
                }
            }
            return selectedScenes;
        }
        return null;
    }

    /**
     * Returns a Date object representing the earliest time for all items in this story.
     */
    public Date getStartDate() {
        if (mStartDate == null) {
            mStartDate = getEdgeDateKeeper().getEarliestDate();
        }
        return mStartDate;
    }

    /**
     * Returns the scene list
     */
    List<Scene> getStoryScenes() {
        return mScenes;
    }

    public StoryType getStoryType() {
        return mStoryType;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    /**
     * Get the story theme.
     *
     * @return The object containing theme information
     */
    public Theme getTheme() {
        return mTheme;
    }

    /**
     * Get the story title.
     *
     * @return The story title.
     */
    public String getTitle() {
        return mTitle;
    }

    boolean hasGeoLocation() {
        initializeLocations();
        return mLocations.hasAnyLocation();
    }

    boolean hasLocationPlaceNames() {
        initializeLocations();
        return mLocations.hasPlaceName();
    }

    void initializeLocations() {
        if (mLocations == null) {
            mLocations = new StoryLocations();
            for (MediaItem mediaItem : getItems()) {
                mLocations.addItem(mediaItem);
            }
        }
    }

    /**
     * Returns true if current story title is date based
     */
    public boolean isTitleAutoDateBased() {
        return mTitleIsAutoDateBased;
    }

    void populateIdentifiersToMediaItems() {
        // Existing entries are kept; items with the same identifier overwrite each other, so the
        // last one wins.
        if (mIdentifiersToMediaItems == null) {
            mIdentifiersToMediaItems = new HashMap<>();
        }

        for (MediaItem mediaItem : mMediaItems) {
            mIdentifiersToMediaItems.put(mediaItem.getIdentifier(), mediaItem);
        }
    }

    /**
     * Remove the specified item from this story.
     */
    public void removeMediaItem(MediaItem mediaItem) {
        if (mediaItem == null) {
            return;
        }

        // only remove items that belong to this story
        MediaItem mediaItemToRemove = mIdentifiersToMediaItems.get(mediaItem
                .getIdentifier());
        if (mediaItemToRemove != null) {

            // Removal goes through MediaItem.equals, while membership was checked by identifier.
            getItems().remove(mediaItem);
            if (mHeroItems != null) {
                mHeroItems.remove(mediaItem);
            }
            removeMediaItemFromSceneList(mediaItem);
            mIdentifiersToMediaItems.remove(mediaItem.getIdentifier());
            // Removing the earliest item changes the start date; the date caches are cleared
            // before the identifier is recomputed.
            mStartDate = null;
            mEndDate = null;
            invalidateDateEdgeKeeper();
            computeIdentifier();
        }
    }

    void removeMediaItemFromSceneList(MediaItem i) {
        if (mScenes == null) {
            return;
        }
        int index = 0;
        // Only the first scene for the item is removed; removing inside the loop is safe only
        // because of the break.
        for (Scene s : mScenes) {
            if (s.getMediaItem().equals(i)) {
                mScenes.remove(index);
                break;
            }
            index++;
        }
    }

    /**
     * Replaces the current scene and hero item list with a new set of hero items
     *
     * @param newHeroList The new story hero item list represented by scenes. If a scene's
     *                    underlying media has changed, the new media item with the same id is used.
     *                    Media items of this story that no new scene refers to are removed from
     *                    the hero item list.
     */
    void replaceStoryScenes(List<Scene> newHeroList) {
        mScenes = new ArrayList<Scene>();

        // Save off a mapping of the current mediaitems that created this story
        HashMap<String, MediaItem> itemsToRemove = new HashMap<String, MediaItem>(this.mIdentifiersToMediaItems);

        // Process all the newly provided scenes -- some of these may replace older media items
        for (Iterator<Scene> iter = newHeroList.iterator(); iter.hasNext(); ) {
            Scene tmpScene = iter.next();
            // Check if we should replace media within the new story with any newly updated media
            MediaItem checkUpdatedVer = mIdentifiersToMediaItems.get(tmpScene.getMediaItem()
                    .getIdentifier());
            MediaItem newMedia = checkUpdatedVer == null ? tmpScene.getMediaItem() : checkUpdatedVer;
            // Keep items which were in the old story but still exist
            if (checkUpdatedVer != null) {
                itemsToRemove.remove(newMedia.getIdentifier());
            }

            // Unset times (-1) become 0
            long newStart = tmpScene.getStartTime() == Scene.UNDEFINED_TIME ?
                    0 : tmpScene.getStartTime();
            long newDuration = tmpScene.getDuration() == Scene.UNDEFINED_TIME ?
                    0 : tmpScene.getDuration();

            Scene newScene = new Scene(newMedia, newStart, newDuration);
            newScene.setSelected(tmpScene.isSelected());

            mScenes.add(newScene);
        }

        // Track items we want to remove from our story
        for (String itemToRemoveKey : itemsToRemove.keySet()) {
            MediaItem tmpItemToRemove = mIdentifiersToMediaItems.get(itemToRemoveKey);

            // Requires mHeroItems to be non-null when any item is left over.
            if (tmpItemToRemove != null && tmpItemToRemove.getAssetUri() != null) {
                // Remove missing items from our story
                mHeroItems.remove(tmpItemToRemove);
            }
        }
    }

    /**
     * Manually sets a given list of media items as story's hero items.
     */
    public void setHeroItems(List<MediaItem> heroItems) {

        if (heroItems == null) {
            throw new IllegalArgumentException("Can not set HeroItems to null");
        }

        // Ad-hoc stories keep every given item that belongs to the story, with no limit and in the
        // given order; other types are capped at MAX_HERO_ITEMS and date sorted.
        if (mStoryType == StoryType.AD_HOC) {
            this.mHeroItems = new ArrayList<MediaItem>();
            for (MediaItem item : heroItems) {
                MediaItem mediaItem = getMediaItemForIdentifier(item.getIdentifier());
                if (mediaItem != null)
                {
                    this.mHeroItems.add(mediaItem);
                }
            }
            this.storyScoreInfo = calculateStoryScoreImpl();
        } else {
            mHeroItems = new ArrayList<>(Math.min(MAX_HERO_ITEMS, heroItems.size()));
            // When there are too many, the best scored items are kept; items not in this story are
            // skipped and do not count toward the cap.
            if (heroItems.size() > MAX_HERO_ITEMS) {
                heroItems = getCurationDescSortedCopyOfMediaItems(heroItems);
            }
            int count = 0;
            for (MediaItem item : heroItems) {
                MediaItem mediaItem = getMediaItemForIdentifier(item.getIdentifier());
                if (mediaItem == null) continue;
                mHeroItems.add(mediaItem);
                ++count;
                if (count == MAX_HERO_ITEMS) {
                    break;
                }
            }

            Collections.sort(mHeroItems, MediaItemComparators.byCreationDate);

            this.storyScoreInfo = calculateStoryScoreImpl();
        }
    }

    /**
     * Sets the story's scenes; scenes whose media item is not a hero item are unselected.
     */
    public void setScenes(List<Scene> scenes) {
        // Scenes are unselected unless their media item is a hero item; with no hero items every
        // scene is unselected.
        mScenes = new ArrayList<Scene>(scenes);

        // Have all unused scenes/items start in an unselected state
        for (Scene s : mScenes) {
            MediaItem m = s.getMediaItem();
            if (mHeroItems != null && mHeroItems.contains(m)) {
                continue;
            }
            s.setSelected(false);
        }
    }

    /**
     * Marks a given set of scenes as selected
     *
     * @param scenes List of selected scenes.
     */
    public void setSelectedScenes(List<Scene> scenes) {
        if (scenes == null) {
            throw new IllegalArgumentException();
        }
        // An empty selection clears all scenes, not just their selection.
        if (scenes.isEmpty()) {
            mScenes = null;
            return;
        }
        // Get the current scene state, if we don't have any scenes, let's use
        // the hero items
        if (mScenes == null) {
            mScenes = new ArrayList<Scene>();
            for (MediaItem i : mHeroItems) {
                if (i == null) {
                    continue;
                }
                Scene s = new Scene(i, 0, i.getMediaType() == MediaType.VIDEO ? i.getDuration() : 0);
                mScenes.add(s);
            }
        } else {
            // Unselect all the items so we can start from a clean state
            for (Scene s : mScenes) {
                s.setSelected(false);
            }
        }

        // Now update our current scenes
        for (Scene s : scenes) {
            String id = s.getMediaItem().getIdentifier();
            for (Scene current : mScenes) {
                if (current.getMediaItem().getIdentifier().equals(id)) {
                    current.setSelected(true);
                    current.setTiming(s.getStartTime(), s.getDuration());
                }
            }
        }
    }

    /**
     * Sets the story type.
     */
    public void setStoryType(StoryType type) {
        mStoryType = type;
    }

    /**
     * Sets a desired template to be used during the story creation
     *
     * @param templateName template to be used
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Sets the title of the template used for this story
     *
     * @param templateTitle title of the template used for this story
     */
    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    /**
     * Sets a story theme.
     */
    public void setTheme(Theme theme) {
        mTheme = theme;
    }

    /**
     * Sets the story title and indicate whether is date based.
     */
    protected void setTitle(String title, boolean isDateBased) {
        mTitle = title;
        mTitleIsAutoDateBased = isDateBased;
    }

    /**
     * Add a title to the story.
     */
    public void setTitle(String title) {
        setTitle(title, false);
    }

    byte[] toBytes() throws IOException {
        return toStoryProxy().toByteArray();
    }

    public StoryProxy toStoryProxy() {

        List<SceneProxy> scenes = new ArrayList<>();
        List<MediaItemProxy> items = new ArrayList<>();
        if (mScenes != null) {
            for (Scene s : mScenes) {
                scenes.add(s.toProxy());
            }
        }

        // Hero items must exist before serialising; this may run curation and recompute the score
        // as a side effect.
        if (mHeroItems == null) {
            autoSelectHeroItems(MAX_HERO_ITEMS);
        }

        for (MediaItem m : mHeroItems) {
            items.add(m.toProxy());
        }

        // Only hero items are stored as the item list, so a story rebuilt by fromStoryProxy has
        // its hero items as its media items.
        StoryProxy p = new StoryProxy(mIdentifier,
                mTheme != null ? mTheme.toThemeProxy() : null,
                mTitle, mTitleIsAutoDateBased, mStoryType.ordinal(),
                generationType.ordinal(), getTemplateName(), scenes, items);
        p.setTemplateTitle(getTemplateTitle());

        return p;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Story(").append(mIdentifier).append(") = {\n");
        sb.append("Story(").append(mIdentifier).append(") = {\n");
        sb.append("   type = ")
                .append(mStoryType != null ? mStoryType.toString() : "")
                .append(";\n");
        sb.append("   title = \"").append(mTitle).append("\"\n");
        sb.append("   titleAutoDateBased = ").append(mTitleIsAutoDateBased).append(";\n");
        sb.append("   startDate = ").append(mStartDate).append(";\n");
        sb.append("   endDate = ").append(mEndDate).append(";\n");
        sb.append("   itemsCount = ")
                .append(mMediaItems != null ? mMediaItems.size() : 0)
                .append(";\n");
        sb.append("   herosCount = ")
                .append(mHeroItems != null ? mHeroItems.size() : 0)
                .append(";\n");
        sb.append("   scenesCount = ")
                .append(mScenes != null ? mScenes.size() : 0)
                .append(";\n");
        sb.append("}");
        return sb.toString();
    }

    // Simulate analysis for items without analysis
    private void fillInWithDummyAnalysis(List<MediaItem> items) {
        Random random = new Random(getGroupStartDateNumber());
        for (MediaItem i : items) {
            if (i.getCurationInfo() == null) {
                RtLogger.debug("RP-VideoCuration", "Curation is null for item: " + i.getAssetUri());
                i.setCurationInfo(getDummyCurationInfo(i.getMediaType(), random));
            } else {
                CurationInfo curationInfo = i.getCurationInfo();
                RtLogger.debug("RP-VideoCuration", "Curation for item " + i.getAssetUri() + " is" +
                        " - sharpness: " + curationInfo.getSharpness() +
                        " signature: " + curationInfo.getSignature() +
                        " isNonPersonal: " + curationInfo.isNonPersonal() +
                        " totalScore: " + curationInfo.getScore());
            }
        }
    }

    private StoryScoreInfo calculateStoryScoreImpl() {
        if (mHeroItems == null || mHeroItems.size() == 0) {
            return null;
        }

        float totalScore = 0;
        for (MediaItem item : mHeroItems) {
            CurationInfo curationInfo = item.getCurationInfo();
            if (curationInfo == null) {
                return null;
            }

            float score;
            if (item.getMediaType() == MediaType.PHOTO) {
                // For photos
                float sharpness = curationInfo.getSharpness();
                float curationScore = curationInfo.getScore();
                float faces = curationInfo.getFacesScore();
                // 1.3 * (score + sharpness) + 2.5 * faces
                score = 1.3f * (curationScore + sharpness) + 2.5f * faces;
            } else {
                // For videos
                // 2.6 * score
                score = 2.6f * curationInfo.getScore();
            }

            // Clamp individual item score to [-2;5] range
            score = Math.min(score, 5.0f);
            score = Math.max(score, -2.0f);
            totalScore += score;
        }

        float averageItemScore = totalScore / mHeroItems.size();
        // Example: average 1.54 with four hero items gives 1 + 1.54 - 0.6 = 1.94. The result is
        // null whenever any hero item lacks curation info.
        float storyScore = 1.0f + averageItemScore - getSizePenalty();
        // Finally clamp the story score to [0.0; 5.0]
        storyScore = Math.min(storyScore, 5.0f);
        storyScore = Math.max(storyScore, 0.0f);

        // The current score version is stored with the score as its tag; change it together with
        // the formula.
        return new StoryScoreInfo(storyScore, StoryScoreInfo.CURRENT_SCORE_VERSION);
    }

    //endregion

    //region Nested type: EdgeDateKeeper

    /**
     * Helper class to keep track of the earliest and latest date amongst the <em>MediaItem</em>s in
     * a story.
     */
    private class EdgeDateKeeper {
        private Date earliestDate = null;
        private Date latestDate = null;
        private boolean datesComputed = false;

        private void computeDates() {
            Date earliest = null;
            Date latest = null;
            // Assumes every item has a non-null creation date. For an empty story both dates stay
            // null, and the result is cached until invalidateDateEdgeKeeper drops the keeper.
            for (MediaItem mediaItem : mMediaItems) {
                Date date = mediaItem.getCreationDate();
                if (earliest == null || date.compareTo(earliest) < 0) {
                    earliest = date;
                }
                if (latest == null || date.compareTo(latest) > 0) {
                    latest = date;
                }
            }
            // set values
            earliestDate = earliest;
            latestDate = latest;
            datesComputed = true;
        }

        public Date getLatestDate() {
            if (!datesComputed) {
                computeDates();
            }
            return latestDate;
        }

        public Date getEarliestDate() {
            if (!datesComputed) {
                computeDates();
            }
            return earliestDate;
        }
    }

    //endregion

}
