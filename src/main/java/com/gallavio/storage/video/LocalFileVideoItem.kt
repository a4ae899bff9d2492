package com.gallavio.storage.video

import com.gallavio.client.source.StorageRecord
import com.gallavio.storage.LocalFileItem
import java.io.File

/**
 * A video item from a file in the file system.
 */
class LocalFileVideoItem internal constructor(file: File, private val videoDurationProvider: VideoDurationProvider) : LocalFileItem(file), VideoItem {
    /**
     * Get the media type
     * @return the media type string as defined by VideoItem interface
     */
    override val mediaType: String = getType()

    /**
     * Base fields are written first, then the video fields; if duration is null no "duration" key
     * is added.
     */
    override fun populateExtra(tuple: StorageRecord, loadOriginalData: Boolean) {
        super.populateExtra(tuple, loadOriginalData)
        addVideoFields(tuple, loadOriginalData)
    }

    /**
     * Get the creation date of the video.
     */
    override val creationDate: Long by lazy { lastModified }

    /**
     * Get the duration of the video.
     */
    override val duration: Long? by lazy { videoDurationProvider.getDurationFromFile(file) }

}
