/*
 * Picture backed by a content Uri. It shares the EXIF-based extras and the orientation check with
 * the file variant, but takes its creation date from the content resolver.
 */
package com.gallavio.storage.picture

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.gallavio.android.ContentResolverHelper
import com.gallavio.client.source.StorageRecord
import com.gallavio.storage.LocalUriItem

public class LocalUriPictureItem(
    uri: Uri,
    contentResolverHelper: ContentResolverHelper,
    private val exifInterfaceProvider: ExifInterfaceProvider
) : LocalUriItem(uri, contentResolverHelper), PictureItem {

    override val mediaType: String = defaultType()

    override val exif: ExifInterface? by lazy {
        exifInterfaceProvider.readExif(uri)
    }

    /**
     * There is no EXIF date or last-modified fallback here; whatever the helper returns is
     * computed once and cached.
     */
    override val creationDate: Long by lazy {
        contentResolverHelper.getDateTaken(uri)
    }

    override fun isSizeChanged(tuple: StorageRecord): Boolean {
        return super.isSizeChanged(tuple) || isOrientationChanged(tuple)
    }

    override fun populateExtra(tuple: StorageRecord, includeExtras: Boolean) {
        super.populateExtra(tuple, includeExtras)
        applyExifMetadata(tuple, includeExtras)
    }
}
