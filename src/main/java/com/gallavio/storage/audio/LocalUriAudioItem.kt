/*
 * Follows the same flow as the file-backed audio item, but for a content Uri. populateExtra lets
 * LocalUriItem write its fields first, then adds title, number, artist, album, genre and duration
 * from metadata read once, on first use.
 */
package com.gallavio.storage.audio

import android.net.Uri
import com.gallavio.android.ContentResolverHelper
import com.gallavio.client.source.StorageRecord
import com.gallavio.storage.LocalUriItem
import com.gallavio.util.MediaStore2.MediaInfo2

class LocalUriAudioItem(
    uri: Uri,
    contentResolverHelper: ContentResolverHelper,
    private val audioMetadataProviderI: AudioMetadataProvider
) : LocalUriItem(uri, contentResolverHelper), AudioItem {

    override val mediaType: String = defaultType()

    override val filename: String = name

    override val musicMetadata: MediaInfo2? by lazy {
        return@lazy audioMetadataProviderI.readMetadata(uri)
    }

    /**
     * The audio fields are written last, so if the parent sets one of the same keys, the audio
     * value is the one kept.
     */
    override fun populateExtra(tuple: StorageRecord, includeExtras: Boolean) {
        super.populateExtra(tuple, includeExtras)
        applyAudioMetadata(tuple, includeExtras)
    }
}
