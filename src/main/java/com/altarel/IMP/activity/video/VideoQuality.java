package com.altarel.IMP.activity.video;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Quality class of a video, from the shorter side of its frame; constants are ordered from worst
 * to best after UNKNOWN.
 */
public enum VideoQuality {
    UNKNOWN,
    LOW,
    MEDIUM,
    HIGH;

    /**
     * Up to 360 lines is low, up to 720 medium, above that high; a missing item or size is
     * unknown.
     */
    public static VideoQuality fromMediaItem(MediaItem item) {
        if (item == null) {
            return UNKNOWN;
        }
        int lines = Math.min(item.getVideoWidth(), item.getVideoHeight());
        if (lines <= 0) {
            return UNKNOWN;
        }
        if (lines <= 360) {
            return LOW;
        }
        if (lines <= 720) {
            return MEDIUM;
        }
        return HIGH;
    }

    /**
     * The lower of two qualities; an unknown quality gives way to the known one.
     */
    public static VideoQuality chooseLowerQuality(VideoQuality first, VideoQuality second) {
        if (first == null || first == UNKNOWN) {
            return second == null ? UNKNOWN : second;
        }
        if (second == null || second == UNKNOWN) {
            return first;
        }
        return first.compareTo(second) <= 0 ? first : second;
    }
}
