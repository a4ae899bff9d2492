/*
 * Abstracts reading audio metadata from either a content Uri or a local file.
 */
package com.gallavio.storage.audio

import android.net.Uri
import com.gallavio.util.MediaStore2.MediaInfo2
import java.io.File

interface AudioMetadataProvider {
    fun readMetadata(uri: Uri): MediaInfo2?
    fun readMetadata(file: File): MediaInfo2?
}
