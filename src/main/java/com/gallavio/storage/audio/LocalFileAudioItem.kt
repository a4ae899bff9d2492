/*
 * Represents a local audio file whose track fields come from the injected provider; populateExtra
 * lets LocalFileItem fill the record first, then adds the audio fields.
 */
package com.gallavio.storage.audio

import com.gallavio.client.source.StorageRecord
import com.gallavio.storage.LocalFileItem
import com.gallavio.util.MediaStore2.MediaInfo2
import java.io.File

public class LocalFileAudioItem(
    file: File,
    private val audioMetadataProviderI: AudioMetadataProvider
) : LocalFileItem(file), AudioItem {

    override val mediaType: String = defaultType()

    override val filename: String = name

    /**
     * Lazy, so the file is read only when first needed, and the result is kept for later calls,
     * including a null result.
     */
    override val musicMetadata: MediaInfo2? by lazy {
        return@lazy audioMetadataProviderI.readMetadata(file)
    }

    override fun populateExtra(tuple: StorageRecord, includeExtras: Boolean) {
        super.populateExtra(tuple, includeExtras)
        applyAudioMetadata(tuple, includeExtras)
    }
}
