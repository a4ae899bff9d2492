/*
 * Points the shared local twin lookup at the external audio media store collection.
 */
package com.gallavio.storage

import android.content.ContentResolver
import android.provider.MediaStore

internal class AudioTwinDetection(contentResolver: ContentResolver) :
    BaseLocalTwinDetection(contentResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
