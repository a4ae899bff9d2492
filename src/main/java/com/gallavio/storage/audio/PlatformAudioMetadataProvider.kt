/*
 * Default provider: both overloads ask PlatformLocator for the media utilities on every call and
 * pass the Uri or file straight to getInfo.
 */
package com.gallavio.storage.audio

import android.net.Uri
import com.gallavio.platform.PlatformLocator
import com.gallavio.util.MediaStore2.MediaInfo2
import java.io.File

class PlatformAudioMetadataProvider : AudioMetadataProvider {
    override fun readMetadata(uri: Uri): MediaInfo2? {
        return PlatformLocator.getMediaUtils().getInfo(uri)
    }

    override fun readMetadata(file: File): MediaInfo2? {
        return PlatformLocator.getMediaUtils().getInfo(file)
    }
}
