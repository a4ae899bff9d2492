/*
 * Maps each Item.MediaType ordinal to a switch case number: Picture 1, Video 2, File 3, Music 4.
 * Any constant not assigned here holds 0, and lookups index the array by ordinal.
 */
package com.gallavio.upload.sapi;

import com.gallavio.media.model.Item;

/**
 * Ordinal lookup table for switches over {@link Item.MediaType}.
 */
public final class MediaTypeSwitchMap {
    public static final int[] $SwitchMap$com$gallavio$media$model$Item$MediaType = new int[Item.MediaType.values().length];

    static {
        $SwitchMap$com$gallavio$media$model$Item$MediaType[Item.MediaType.Picture.ordinal()] = 1;
        $SwitchMap$com$gallavio$media$model$Item$MediaType[Item.MediaType.Video.ordinal()] = 2;
        $SwitchMap$com$gallavio$media$model$Item$MediaType[Item.MediaType.File.ordinal()] = 3;
        $SwitchMap$com$gallavio$media$model$Item$MediaType[Item.MediaType.Music.ordinal()] = 4;
    }
}
