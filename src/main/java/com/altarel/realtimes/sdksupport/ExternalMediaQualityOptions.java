package com.altarel.realtimes.sdksupport;

/**
 * The output quality of downloaded external media files.
 *
 */
public enum ExternalMediaQualityOptions {
    /**
     * The quality used for viewing and editing before the story is created.
     */
    PREVIEW,

    /**
     * The quality used when constructing the final story video.
     */
    STORY,

    /**
     * The original media with most available quality.
     */
    BEST
};
