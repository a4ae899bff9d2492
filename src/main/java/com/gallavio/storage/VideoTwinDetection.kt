package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

/**
 * [LocalTwinDetection2] implementation using [MediaStore.Video] collection.
 */
class VideoTwinDetection(contentResolver: ContentResolver) : BaseLocalTwinDetection(
    contentResolver,
    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
)
