/*
 * The story's type fields and id are copied from the group when the object is built, while the
 * editor event is kept and read on every getter call. Most getters pass one event count or value
 * straight through under the name the tracker reports, and several of those names differ from the
 * event's. getCopySceneCount combines two counts, and getTrimCount, getAddedPhotoCount and
 * getAddedVideoCount always return 0.
 */
package com.altarel.IMP.eventtracker.realtimes;

import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.RealTimesGroup;

/**
 * What one story editing session did, as the RealTime_Creator event reports it: the kind of
 * story and the counts of the editor actions.
 */
public class EventTrackerData {
    private final RTEventTrackerWrapper.GenerationType generationType;
    private final RTEventTrackerWrapper.SelectionType selectionType;
    private final RTEventTrackerWrapper.GenerationType baseType;
    private final String sourceId;
    private final StoryEditorBroadcastEvent event;

    public EventTrackerData(RealTimesGroup group, StoryEditorBroadcastEvent event) {
        // Later changes to the group are not seen here; counts, by contrast, reflect the event at
        // the moment each getter runs.
        this.generationType = group.getGenerationType();
        this.selectionType = group.getSelectType();
        this.baseType = group.getBaseType();
        this.sourceId = group.getGlobalPersistentID();
        this.event = event;
    }

    public RTEventTrackerWrapper.GenerationType getGenerationType() {
        return generationType;
    }

    public RTEventTrackerWrapper.SelectionType getSelectionType() {
        return selectionType;
    }

    public RTEventTrackerWrapper.GenerationType getBaseType() {
        return baseType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public boolean isSavedType() {
        // True when the story being edited was itself opened as a saved story, whatever it was
        // first made from.
        return generationType == RTEventTrackerWrapper.GenerationType.SAVED;
    }

    public boolean isSaved() {
        // True once the event counts at least one save in this session.
        return event.getStorySaveCount() > 0;
    }

    /**
     * A story saved again after it had been saved once.
     */
    public boolean isSavedAs() {
        // A SAVED story with a save count of 1 gives true; a Trip story saved once gives false,
        // because isSavedType is false.
        return isSavedType() && isSaved();
    }

    public int getSelectContentCount() {
        // Opening the scenes screen is what counts as selecting content.
        return event.getNavigateToScenesCount();
    }

    public int getRemixCount() {
        // Rearranging scenes is reported as a remix.
        return event.getScenesRearrangedCount();
    }

    public int getSelectFilterCount() {
        return event.getNavigateToFiltersCount();
    }

    public int getSelectMusicCount() {
        return event.getNavigateToMusicCount();
    }

    public int getSelectTransitionCount() {
        // Visits to the effects screen are reported as transition selections.
        return event.getNavigateToEffectsCount();
    }

    public int getVideoPlayCount() {
        return event.getStoryPlayCount();
    }

    public String getMusicType() {
        return event.getSelectedMusicSource();
    }

    public int getVideoCount() {
        return event.getVideoCount();
    }

    public int getPhotoCount() {
        return event.getPhotoCount();
    }

    public int getSelectedItemCount() {
        return event.getItemCount();
    }

    public String getFilterName() {
        return event.getSelectedFilter();
    }

    public String getTransitionName() {
        return event.getSelectedEffect();
    }

    public boolean isTitleEdited() {
        return event.getTitleEdited();
    }

    public long getContentLength() {
        return event.getContentLength();
    }

    /**
     * The editor event does not count trims.
     */
    public int getTrimCount() {
        return 0;
    }

    public int getCopySceneCount() {
        // Two duplicated photos and one duplicated video give 3.
        return event.getDuplicatedPhotoCount() + event.getDuplicatedVideoCount();
    }

    public boolean isSlideTitleEdited() {
        // Reads the same title flag as isTitleEdited, so both always report the same value.
        return event.getTitleEdited();
    }

    public boolean isSlideDescriptionEdited() {
        return event.getSubtitleEdited();
    }

    /**
     * "N/A" when the watermark was left as it was.
     */
    public String getWatermark() {
        return event.getWatermark();
    }

    /**
     * The editor event does not count added scenes.
     */
    public int getAddedPhotoCount() {
        return 0;
    }

    public int getAddedVideoCount() {
        // Always 0, like getAddedPhotoCount.
        return 0;
    }

    public int getRemovedPhotoCount() {
        // Removals are counted separately by kind, unlike copies, which getCopySceneCount adds
        // together.
        return event.getRemovedPhotosCount();
    }

    public int getRemovedVideoCount() {
        return event.getRemovedVideosCount();
    }
}
