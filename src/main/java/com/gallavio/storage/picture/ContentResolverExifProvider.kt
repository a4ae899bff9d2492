/*
 * Loads EXIF data for pictures, opening Uris as streams through the content resolver helper and
 * files by path. A missing stream or any thrown error yields null instead of an exception.
 */
package com.gallavio.storage.picture

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.gallavio.android.ContentResolverHelper
import java.io.File

class ContentResolverExifProvider(
    private val contentResolverHelper: ContentResolverHelper
) : ExifInterfaceProvider {

    override fun readExif(uri: Uri): ExifInterface? {
        return try {
            val source = contentResolverHelper.openStream(uri)

            if (source == null) {
                null
            } else {
                // use closes the stream once ExifInterface has read it, even when parsing throws.
                return source.use { ExifInterface(it) }
            }

        } catch (error: Throwable) {
            null
        }
    }

    override fun readExif(file: File): ExifInterface? {
        return try {
            ExifInterface(file.path)
        } catch (error: Throwable) {
            null
        }
    }
}
