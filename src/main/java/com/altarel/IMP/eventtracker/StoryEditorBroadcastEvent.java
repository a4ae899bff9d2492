/*
 * Holds one story-editing session's statistics for EventReporter.reportStoryEditorEvent. The
 * content sizes, cover flags, play count and watermark hold whatever the caller last passed.
 * Navigation and action counts only grow, by one per increment call. The filter, effect and music
 * choices are turned into display labels by EventLabels at the moment they are set. The copy
 * constructor produces a separate snapshot that later changes to either instance do not affect.
 */
package com.altarel.IMP.eventtracker;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;

public class StoryEditorBroadcastEvent {
    /**
     * Starts as "N/A" so an unset watermark is still reported; the other strings below start as
     * null.
     */
    private String watermark = "N/A";
    /**
     * A long, unlike the int counts, so the reporter boxes it as a Long.
     */
    private long contentLength;
    private int itemCount;
    private int videoCount;
    private int photoCount;
    private int navigateToTitleCount;
    private boolean coverPhotoChanged;
    private boolean titleEdited;
    private boolean subtitleEdited;
    private boolean coverColorChanged;
    private int navigateToScenesCount;
    private int removedPhotosCount;
    private int removedVideosCount;
    private int scenesRearrangedCount;
    private int duplicatedPhotoCount;
    private int duplicatedVideoCount;
    private int navigateToFiltersCount;
    /**
     * Label strings rather than enums, so they are ready for the properties map; each stays null
     * until its setter runs.
     */
    private String selectedFilter;
    private int navigateToMusicCount;
    private String selectedMusicSource;
    private int navigateToEffectsCount;
    private String selectedEffect;
    private int storySaveCount;
    private int storyPlayCount;
    private int storyPauseCount;
    private int storyShareCount;
    private int customActionCount;

    // Copy constructor
    public StoryEditorBroadcastEvent(StoryEditorBroadcastEvent other) {
        // Copies each field one by one. All fields are primitives or immutable Strings, so the
        // copy shares no mutable state with other. A field added to the class must also be copied
        // here, or the copy keeps its default. A null other throws NullPointerException at the
        // first read.
        this.contentLength = other.contentLength;
        this.itemCount = other.itemCount;
        this.videoCount = other.videoCount;
        this.photoCount = other.photoCount;
        this.navigateToTitleCount = other.navigateToTitleCount;
        this.coverPhotoChanged = other.coverPhotoChanged;
        this.titleEdited = other.titleEdited;
        this.subtitleEdited = other.subtitleEdited;
        this.coverColorChanged = other.coverColorChanged;
        this.navigateToScenesCount = other.navigateToScenesCount;
        this.removedPhotosCount = other.removedPhotosCount;
        this.removedVideosCount = other.removedVideosCount;
        this.scenesRearrangedCount = other.scenesRearrangedCount;
        this.duplicatedPhotoCount = other.duplicatedPhotoCount;
        this.duplicatedVideoCount = other.duplicatedVideoCount;
        this.navigateToFiltersCount = other.navigateToFiltersCount;
        this.selectedFilter = other.selectedFilter;
        this.navigateToMusicCount = other.navigateToMusicCount;
        this.selectedMusicSource = other.selectedMusicSource;
        this.navigateToEffectsCount = other.navigateToEffectsCount;
        this.selectedEffect = other.selectedEffect;
        this.storySaveCount = other.storySaveCount;
        this.storyPlayCount = other.storyPlayCount;
        this.storyPauseCount = other.storyPauseCount;
        this.storyShareCount = other.storyShareCount;
        this.watermark = other.watermark;
        this.customActionCount = other.customActionCount;
    }

    /**
     * Leaves the counts at zero, the flags false, the watermark "N/A" and the choice labels null.
     */
    public StoryEditorBroadcastEvent() {

    }

    // Content properties
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
        log("contentLength = " + contentLength);
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * Item, video and photo counts are separate setters; nothing here checks that videos plus
     * photos equal items.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        log("itemCount = " + itemCount);
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
        log("videoCount = " + videoCount);
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
        log("photoCount = " + photoCount);
    }

    public int getPhotoCount() {
        return photoCount;
    }

    // Title screen properties
    public void incrementNavigateToTitleCount() {
        // Each navigation increment adds one per call, e.g. opening the title screen three times
        // reports 3.
        this.navigateToTitleCount++;
        log("inc navigateToTitleCount = " + navigateToTitleCount);
    }

    public int getNavigateToTitleCount() {
        return navigateToTitleCount;
    }

    /**
     * The cover and title flags hold the last value passed, not whether the change ever happened,
     * so true and then false reports false.
     */
    public void setCoverPhotoChanged(boolean coverPhotoChanged) {
        this.coverPhotoChanged = coverPhotoChanged;
        log("coverPhotoChanged = " + coverPhotoChanged);
    }

    public boolean getCoverPhotoChanged()
    {
        return coverPhotoChanged;
    }

    public void setTitleEdited(boolean titleEdited) {
        this.titleEdited = titleEdited;
        log("titleEdited = " + titleEdited);
    }

    public boolean getTitleEdited() {
        return titleEdited;
    }

    public void setSubtitleEdited(boolean subtitleEdited) {
        this.subtitleEdited = subtitleEdited;
        log("subtitleEdited = " + subtitleEdited);
    }

    public boolean getSubtitleEdited() {
        return subtitleEdited;
    }

    public void setCoverColorChanged(boolean coverColorChanged) {
        this.coverColorChanged = coverColorChanged;
        log("coverColorChanged = " + coverColorChanged);
    }

    public boolean getCoverColorChanged() {
        return coverColorChanged;
    }

    // Scenes screen properties
    public void incrementNavigateToScenesCount() {
        this.navigateToScenesCount++;
        log("inc navigateToScenesCount = " + navigateToScenesCount);
    }

    public int getNavigateToScenesCount() {
        return navigateToScenesCount;
    }

    public void incrementRemovedPhotosCount() {
        this.removedPhotosCount++;
        log("inc removedPhotosCount = " + removedPhotosCount);
    }

    public int getRemovedPhotosCount() {
        return removedPhotosCount;
    }

    public void incrementRemovedVideosCount() {
        this.removedVideosCount++;
        log("inc removedVideosCount = " + removedVideosCount);
    }

    public int getRemovedVideosCount() {
        return removedVideosCount;
    }

    /**
     * Counts each call, not the number of scenes moved, since the method takes no argument.
     */
    public void incrementScenesRearrangedCount() {
        this.scenesRearrangedCount++;
        log("inc scenesRearrangedCount = " + scenesRearrangedCount);
    }

    public int getScenesRearrangedCount() {
        return scenesRearrangedCount;
    }

    public void incrementDuplicatedVideoCount() {
        this.duplicatedVideoCount++;
        log("inc duplicatedVideoCount = " + duplicatedVideoCount);
    }

    public int getDuplicatedVideoCount() {
        return duplicatedVideoCount;
    }

    public void incrementDuplicatedPhotoCount() {
        this.duplicatedPhotoCount++;
        log("inc duplicatedPhotoCount = " + duplicatedPhotoCount);
    }

    public int getDuplicatedPhotoCount() {
        return duplicatedPhotoCount;
    }

    // Filters screen properties
    public void incrementNavigateToFiltersCount() {
        this.navigateToFiltersCount++;
        log("inc navigateToFiltersCount = " + navigateToFiltersCount);
    }

    public int getNavigateToFiltersCount() {
        return navigateToFiltersCount;
    }

    /**
     * Converts immediately, so an unlabelled or null filter throws here, in the editor, rather
     * than during reporting.
     */
    public void setSelectedFilter(RealTimesFilter filter) {
        selectedFilter = EventLabels.filterLabel(filter);
        log("selectedFilter = " + selectedFilter);
    }

    public String getSelectedFilter() {
        return selectedFilter;
    }

    public void incrementNavigateToMusicCount() {
        this.navigateToMusicCount++;
        log("inc navigateToMusicCount = " + navigateToMusicCount);
    }

    public int getNavigateToMusicCount() {
        return navigateToMusicCount;
    }

    /**
     * The label depends on the theme's audio, e.g. a theme with no audio yields "No audio"; a null
     * theme throws when getAudioGpid is called.
     */
    public void setSelectedMusicSource(Theme music) {
        selectedMusicSource = EventLabels.audioSourceLabel(music);
        log("selectedMusicSource = " + selectedMusicSource);
    }

    public String getSelectedMusicSource() {
        return selectedMusicSource;
    }

    public void incrementNavigateToEffectsCount() {
        this.navigateToEffectsCount++;
        log("inc navigateToEffectsCount = " + navigateToEffectsCount);
    }

    public int getNavigateToEffectsCount() {
        return navigateToEffectsCount;
    }

    /**
     * Stores the transition's label, e.g. BAR_SWIPE is stored as "Domino".
     */
    public void setSelectedEffect(RealTimesTransition effect) {
        selectedEffect = EventLabels.transitionLabel(effect);
        log("selectedEffect = " + selectedEffect);
    }

    public String getSelectedEffect() {
        return selectedEffect;
    }

    // Playback properties
    public void incrementStorySaveCount() {
        this.storySaveCount++;
        log("inc storySaveCount = " + storySaveCount);
    }

    public int getStorySaveCount() {
        return storySaveCount;
    }

    /**
     * A setter, not an incrementer: the caller passes the total, and a later call replaces the
     * earlier value rather than adding to it.
     */
    public void setStoryPlayCount(int storyPlayCount) {
        this.storyPlayCount = storyPlayCount;
        log("storyPlayCount = " + storyPlayCount);
    }

    public int getStoryPlayCount() {
        return storyPlayCount;
    }

    /**
     * Pauses are counted one at a time while plays are set as a total, so the two values can be
     * updated at different moments.
     */
    public void incrementStoryPauseCount() {
        this.storyPauseCount++;
        log("inc storyPauseCount = " + storyPauseCount);
    }

    public int getStoryPauseCount() {
        return storyPauseCount;
    }

    /**
     * Share and save are counted per call, independently of the play total.
     */
    public void incrementStoryShareCount() {
        this.storyShareCount++;
        log("inc storyShareCount = " + storyShareCount);
    }

    public int getStoryShareCount() {
        return storyShareCount;
    }

    /**
     * Replaces the "N/A" default; the reporter includes the value only when IMPUtil.isNotEmpty
     * accepts it.
     */
    public void setWatermark(String watermark) {
        this.watermark = watermark;
        log("watermarkRemoved = " + watermark);
    }

    public String getWatermark() {
        return watermark;
    }

    /**
     * The reporter sends this total under the property "Custom action - Print".
     */
    public void incrementCustomActionCount() {
        customActionCount++;
        log("inc customActionCount = " + customActionCount);
    }

    public int getCustomActionCount() {
        return customActionCount;
    }

    /**
     * Every setter and increment in this class passes its message here, so output for the whole
     * class is controlled in one place.
     */
    private void log(String message) {
        // Logging is disabled.
    }
}
