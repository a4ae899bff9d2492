package com.gallavio.android.media2;

import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.SourceConfigurer;
import com.gallavio.client.source.TableListener;

import app.db.SourceContext;
import app.db.SourceRegistry;

import java.util.Enumeration;

public class MediaStoreUris implements SourceConfigurer {

    /**
     * Maps a source id to its MediaStore uris; unknown ids get an empty array.
     */
    @Deprecated
    public static Uri[] getUrisForType(SourceContext source) {
        switch (source.getId()) {
            case 256: {
                return getFileUris();
            }
            case 512: {
                return getAudioUris();
            }
            case 2048: {
                return getImageAndVideoUris();
            }
        }

        return new Uri[] {};
    }

    /**
     * Get all the Uris associated with images and videos, from both internal
     * and external storage.
     *
     * @return An array containing all the Uris.
     */
    public static Uri[] getImageAndVideoUris() {
        // Order is images external, images internal, video external, video internal.
        return new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI};
    }

    /**
     * Get all the Uris associated with audio files, from both internal
     * and external storage.
     *
     * @return An array containing all the Uris.
     */
    public static Uri[] getAudioUris() {
        return new Uri[] {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI};
    }

    /**
     * Get all the Uris associated with images files, from both internal
     * and external storage.
     *
     * @return An array containing all the Uris.
     */
    public static Uri[] getImageUris() {
        return new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI};
    }

    /**
     * Get all the Uris associated with video files, from both internal
     * and external storage.
     *
     * @return An array containing all the Uris.
     */
    public static Uri[] getVideoUris() {
        return new Uri[] {MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI};
    }

    public static Uri[] getFileUris() {
        // Uses the generic files table for both volumes.
        return new Uri[] {MediaStore.Files.getContentUri("external"),
                MediaStore.Files.getContentUri("internal")};
    }

    @Override
    public void configure(SourceRegistry sources, Controller controller) {
        Enumeration<BaseSyncSource> availableSources = sources.getSortedEnabledSources();

        while (availableSources.hasMoreElements()) {
            BaseSyncSource source = availableSources.nextElement();
            if (source.isActive()) {

                TableListener listener = source.getContentResolver();
                if (listener != null) {
                    listener.onReset();
                }
            }
        }
    }
}
