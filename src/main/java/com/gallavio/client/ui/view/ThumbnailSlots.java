/*
 * Exposes a fixed group of exactly eight ThumbnailView slots, with one getter per position from
 * first to eighth, so callers index slots by method rather than by number.
 */
package com.gallavio.client.ui.view;

public interface ThumbnailSlots {
    ThumbnailView getFirstThumbnail();

    ThumbnailView getSecondThumbnail();

    ThumbnailView getThirdThumbnail();

    ThumbnailView getFourthThumbnail();

    ThumbnailView getFifthThumbnail();

    ThumbnailView getSixthThumbnail();

    ThumbnailView getSeventhThumbnail();

    ThumbnailView getEighthThumbnail();
}
