package com.gallavio.storage.video

import android.net.Uri
import com.gallavio.android.ContentResolverHelper
import com.gallavio.client.source.StorageRecord
import com.gallavio.storage.LocalUriItem

/**
 * A video item identified by a location uri.
 */
class LocalUriVideoItem internal constructor(uri: Uri,
                                             contentResolverHelper: ContentResolverHelper,
                                             private val videoDurationProvider: VideoDurationProvider) : LocalUriItem(uri, contentResolverHelper), VideoItem {


    /**
     * Get the media type
     * @return the media type string as defined by VideoItem interface
     */
    override val mediaType: String = getType()

    /**
     * Add the properties for this media item to the object passed.
     * @param tuple the object to be populated
     * @param loadOriginalData a flag indicating if the item must create metadata
     * information out of original data or not.
     */
    override fun populateExtra(tuple: StorageRecord, loadOriginalData: Boolean) {
        // Base fields come first so the shared record layout is filled before the video fields are
        // added.
        super.populateExtra(tuple, loadOriginalData)
        // Order matters if the base class writes a "duration" key: the video value, when known, is
        // written last and wins.
        addVideoFields(tuple, loadOriginalData)
    }

    /**
     * Get the creation date of the video.
     */
    override val creationDate: Long by lazy { contentResolverHelper.getDateTaken(uri) }

    /**
     * Get the duration.
     */
    override val duration: Long? by lazy { videoDurationProvider.getDurationFromUri(uri) }
}
