/*
 * Turns the three editor session objects into analytics events and broadcasts them. Each public
 * report method returns early if the activity or the event is null or analytics is off. It then
 * copies the session's getters into a HashMap under fixed property names and hands that map to
 * sendEvent, which wraps the event name and the map in a Bundle inside an Intent and broadcasts it
 * through the activity. The property names are the strings receivers see, so renaming one,
 * including the trailing spaces in "Save " and "Share ", changes the reported data. An Exception
 * while building or sending is logged and swallowed instead of reaching the caller.
 */
package com.altarel.IMP.eventtracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;

import java.util.HashMap;
import java.util.List;

/**
 * Utility class with helper methods to generate and send analytical events.
 */
public class EventReporter {
    public void reportStoryEditorEvent(Activity activity, StoryEditorBroadcastEvent storyEditorEvent) {
        // Checking the config here avoids building the map at all when analytics is off; sendEvent
        // checks again before broadcasting.
        if (activity == null || storyEditorEvent == null || !isAnalyticsEnabled()) {
            return;
        }

        // An Exception from a getter, the map or the broadcast lands in the catch below, so the
        // event is dropped and the caller does not see the failure.
        try {
            // The map is stored with Bundle.putSerializable, so it and every value put into it
            // must be Serializable for the bundle to be written.
            HashMap<String, Object> properties = new HashMap<>();

            // Content
            properties.put("Content length", storyEditorEvent.getContentLength());
            properties.put("Item count", storyEditorEvent.getItemCount());
            properties.put("Video count", storyEditorEvent.getVideoCount());
            properties.put("Photo count", storyEditorEvent.getPhotoCount());

            // Title screen
            properties.put("Title - Navigation", storyEditorEvent.getNavigateToTitleCount());
            // Booleans are autoboxed, so receivers get true or false rather than counts for the
            // cover properties.
            properties.put("Title - Cover photo changed", storyEditorEvent.getCoverPhotoChanged());
            properties.put("Title - Cover title changed", storyEditorEvent.getTitleEdited());
            properties.put("Title - Cover description changed", storyEditorEvent.getSubtitleEdited());
            properties.put("Title - Cover color changed", storyEditorEvent.getCoverColorChanged());

            // Scenes screen
            properties.put("Scenes - Navigation", storyEditorEvent.getNavigateToScenesCount());
            properties.put("Scenes - Remove photo", storyEditorEvent.getRemovedPhotosCount());
            properties.put("Scenes - Remove video", storyEditorEvent.getRemovedVideosCount());
            properties.put("Scenes - Rearrange scenes", storyEditorEvent.getScenesRearrangedCount());
            properties.put("Scenes - Duplicate video", storyEditorEvent.getDuplicatedVideoCount());
            properties.put("Scenes - Duplicate photo", storyEditorEvent.getDuplicatedPhotoCount());

            // Filters screen
            properties.put("Filters -  Navigation", storyEditorEvent.getNavigateToFiltersCount());
            // Filter, effect and music source are label strings from EventLabels and are null when
            // the user never chose one; HashMap accepts the null value.
            properties.put("Filters - Filter", storyEditorEvent.getSelectedFilter());

            // Effects screen
            properties.put("Effects - Navigation", storyEditorEvent.getNavigateToEffectsCount());
            properties.put("Effects - Effect", storyEditorEvent.getSelectedEffect());

            // Music screen
            properties.put("Music - Navigation", storyEditorEvent.getNavigateToMusicCount());
            properties.put("Music - Music", storyEditorEvent.getSelectedMusicSource());

            // Playback
            properties.put("Save", storyEditorEvent.getStorySaveCount());
            // The play count comes from a setter rather than an incrementer, so it is whatever
            // total the caller last stored.
            properties.put("Video Play", storyEditorEvent.getStoryPlayCount());
            properties.put("Video Pause", storyEditorEvent.getStoryPauseCount());
            properties.put("Share", storyEditorEvent.getStoryShareCount());

            // Watermark
            if (IMPUtil.isNotEmpty(storyEditorEvent.getWatermark())) {
                properties.put("Watermark remove", storyEditorEvent.getWatermark());
            }

            // Custom action
            properties.put("Custom action - Print", storyEditorEvent.getCustomActionCount());

            sendEvent(activity, "RealTimes Story Editor", properties);
        } catch (Exception exception) {
            RtLogger.error("RP-RealTimes", "Error sending StoryPlayed event. Error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    public void reportCollageEditorEvent(Activity activity, CollageEditorEvent collageEditorEvent) {
        if (activity == null || collageEditorEvent == null|| !isAnalyticsEnabled()) {
            return;
        }

        try {
            HashMap<String, Object> properties = new HashMap<>();

            properties.put("Photo count", collageEditorEvent.getPhotoCount());
            properties.put("Layouts - Navigation", collageEditorEvent.getLayoutNavigationCount());
            properties.put("Layouts - Changed", collageEditorEvent.getLayoutChanged());
            properties.put("Borders - Navigation", collageEditorEvent.getBordersNavigationCount());
            properties.put("Borders - Size changed", collageEditorEvent.getBordersSizeChanged());
            properties.put("Borders - Radius changed", collageEditorEvent.getBordersRadiusChanged());
            properties.put("Borders - Color changed", collageEditorEvent.getBordersColorChanged());
            properties.put("Borders - Texture changed", collageEditorEvent.getBordersTextureChanged());
            properties.put("Stickers - Navigation", collageEditorEvent.getStickersNavigationCount());
            // An empty sticker list is sent as the string "N/A" rather than as an empty list; see
            // putStringList.
            putStringList(properties, "Sticker added", collageEditorEvent.getStickers());
            properties.put("Save ", collageEditorEvent.getSaveCount());
            properties.put("Share ", collageEditorEvent.getShareCount());
            properties.put("Smart positioning", collageEditorEvent.getSmartPositioningCount());
            properties.put("Custom action - Print", collageEditorEvent.getCustomActionCount());
            properties.put("CollageEditor: Edit photo", collageEditorEvent.getEditPhotoCount());

            sendEvent(activity, "RealTimes Collage Editor", properties);
        } catch (Exception exception) {
            RtLogger.error("RP-RealTimes", "Error sending RealTimes Collage Editor event. Error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    public void reportPhotoEditorEvent(Activity activity, PhotoEditorEvent photoEditorEvent) {
        if (activity == null || photoEditorEvent == null || !isAnalyticsEnabled()) {
            return;
        }

        try {
            HashMap<String, Object> properties = new HashMap<>();

            // Origin, crop format, text and adjust colour all start as "N/A", so they are reported
            // even when nothing was chosen.
            properties.put("Origin", photoEditorEvent.getOrigin());
            properties.put("AutoEnhance - Navigation", photoEditorEvent.getAutoEnhanceNavigationCount());
            properties.put("Transform - Navigation", photoEditorEvent.getTransformNavigationCount());
            properties.put("Crop - Navigation", photoEditorEvent.getCropNavigationCount());
            properties.put("Crop - Format", photoEditorEvent.getCropFormat());
            properties.put("Rotate - Navigation", photoEditorEvent.getRotateNavigationCount());
            properties.put("Rotate - Rotation Left", photoEditorEvent.getRotateLeftCount());
            properties.put("Rotate - Rotation Right", photoEditorEvent.getRotateRightCount());
            properties.put("Rotate - Flip Vertical", photoEditorEvent.getFlipVerticalCount());
            properties.put("Rotate - Flip Horizontal", photoEditorEvent.getFlipHorizontalCount());
            properties.put("Filters - Navigation", photoEditorEvent.getFiltersNavigationCount());
            putStringList(properties, "Filters - Filter", photoEditorEvent.getFilters());
            properties.put("Adjust - Navigation", photoEditorEvent.getAdjustNavigationCount());
            properties.put("Adjust - Contrast", photoEditorEvent.getAdjustContrastCount());
            properties.put("Adjust - Light Correction", photoEditorEvent.getAdjustLightCorrectionCount());
            properties.put("Adjust - Sharpen", photoEditorEvent.getAdjustSharpenCount());
            properties.put("Adjust - Magic Wand", photoEditorEvent.getAdjustMagicWandCount());
            properties.put("Adjust - Color", photoEditorEvent.getAdjustColor());
            properties.put("Stickers - Navigation", photoEditorEvent.getStickersNavigationCount());
            putStringList(properties, "Sticker added", photoEditorEvent.getStickers());
            properties.put("Text - Navigation", photoEditorEvent.getTextNavigationCount());
            properties.put("Text - Font", photoEditorEvent.getTextFont());
            properties.put("Text - Color", photoEditorEvent.getTextColor());
            properties.put("Vignette - Navigation", photoEditorEvent.getVignetteNavigationCount());
            // Vignette colour is added only when IMPUtil.isNotEmpty accepts it. Its "N/A" default
            // passes, so the key is omitted only for a value that check rejects.
            if(IMPUtil.isNotEmpty(photoEditorEvent.getVignetteColor())) {
                properties.put("Vignette - Color", photoEditorEvent.getVignetteColor());
            }
            properties.put("Markup - Navigation", photoEditorEvent.getMarkupNavigationCount());
            properties.put("Markup - Pen regular", photoEditorEvent.getMarkupPenRegularCount());
            properties.put("Markup - Pen transparent", photoEditorEvent.getMarkupPenTransparentCount());
            properties.put("Markup - Undo", photoEditorEvent.getMarkupUndoCount());
            properties.put("Markup - Redo", photoEditorEvent.getMarkupRedoCount());
            properties.put("Markup - Square", photoEditorEvent.getMarkupShapeSquareCount());
            properties.put("Markup - Circle", photoEditorEvent.getMarkupShapeCircleCount());
            properties.put("Markup - Blur", photoEditorEvent.getMarkupPenBlurCount());
            properties.put("Save ", photoEditorEvent.getPhotoSaveCount());
            properties.put("Share ", photoEditorEvent.getPhotoShareCount());
            properties.put("Custom action - Print", photoEditorEvent.getCustomActionCount());

            sendEvent(activity, "RealTimes Photo Editor", properties);
        } catch (Exception exception) {
            RtLogger.error("RP-RealTimes", "Error sending RealTimes Photo Editor event. Error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Gives "nothing recorded" a single shape: no stickers yields "N/A", while two stickers yield
     * the list itself. The list object goes into the map directly, with no copy. A null list
     * throws at size(), and the caller's catch handles it.
     */
    private void putStringList(HashMap<String, Object> map, String key, List<String> list) {
        if (list.size() == 0) {
            map.put(key, "N/A");
        } else {
            map.put(key, list);
        }
    }

    /**
     * Builds a broadcast with the action "com.altarel.realtimes.analytics.Event" and one extra,
     * "Event". That extra holds a Bundle carrying the "EventName" string and the "EventProperties"
     * map, and any receiver registered for that action gets it. The second isAnalyticsEnabled
     * check keeps this method gated on its own.
     */
    private void sendEvent(Activity activity, String eventName, HashMap<String, Object> properties) {
        if(isAnalyticsEnabled()) {
            Intent intent = new Intent();
            intent.setAction("com.altarel.realtimes.analytics.Event");
            Bundle bundle = new Bundle();
            bundle.putString("EventName", eventName);
            bundle.putSerializable("EventProperties", properties);
            intent.putExtra("Event", bundle);
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Queries AppConfigProvider on every call rather than caching the flag.
     */
    private boolean isAnalyticsEnabled() {
        return AppConfigProvider.getAppConfig().isAnalyticsEnabled();
    }
}
