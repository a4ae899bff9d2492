/*
 * Supplies a video's duration from a uri or a file, possibly null.
 */
package com.gallavio.storage.video

import android.net.Uri
import java.io.File

interface VideoDurationProvider {
    fun getDurationFromUri(uri: Uri): Long?
    fun getDurationFromFile(file: File): Long?
}
