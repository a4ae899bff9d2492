/*
 * Answers both duration lookups by looking up the platform's media utilities on each call and
 * returning their getSize value.
 */
package com.gallavio.storage.video

import android.net.Uri
import com.gallavio.platform.PlatformLocator
import java.io.File

class PlatformVideoDurationProvider : VideoDurationProvider {
    override fun getDurationFromUri(uri: Uri): Long? =
        PlatformLocator.getMediaUtils().getSize(uri)
    override fun getDurationFromFile(file: File): Long? =
        PlatformLocator.getMediaUtils().getSize(file)
}
