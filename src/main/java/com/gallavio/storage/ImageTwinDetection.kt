package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

/**
 * [LocalTwinDetection2] implementation using [MediaStore.Images] collection.
 */
class ImageTwinDetection(contentResolver: ContentResolver) : BaseLocalTwinDetection(
    contentResolver,
    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
)
