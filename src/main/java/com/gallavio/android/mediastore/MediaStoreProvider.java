package com.gallavio.android.mediastore;

import android.content.Context;

import com.gallavio.android.files.DocumentsSource;
import com.gallavio.android.music.MusicSource;
import com.gallavio.android.source.media.gallery.GallerySource;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.SourceProvider;

/**
 * Creates the content sources of the application from their ids: gallery (2048), music (512)
 * and files (256), the ids that the customization enables.
 */
public class MediaStoreProvider implements SourceProvider {

    public MediaStoreProvider(Context context) {
    }

    @Override
    public BaseSyncSource createSource(int id) {
        switch (id) {
            case 2048:
                return new GallerySource();
            case 512:
                return new MusicSource();
            case 256:
                return new DocumentsSource();
            default:
                throw new IllegalArgumentException("Unknown source id: " + id);
        }
    }
}
