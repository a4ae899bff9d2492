/*
 * Picture backed by a local file. Its EXIF is parsed once, on first use, through the injected
 * provider, and that result feeds the creation date, the record extras and the orientation check.
 */
package com.gallavio.storage.picture

import androidx.exifinterface.media.ExifInterface
import com.gallavio.client.source.StorageRecord
import com.gallavio.storage.LocalFileItem
import java.io.File

public class LocalFilePictureItem(
    file: File,
    private val exifInterfaceProvider: ExifInterfaceProvider
) : LocalFileItem(file), PictureItem {

    override val mediaType: String = defaultType()

    override val exif: ExifInterface? by lazy {
        exifInterfaceProvider.readExif(file)
    }

    // Prefers the EXIF capture date, otherwise the file's last modification time
    override val creationDate: Long by lazy {
        exif?.let {
            val creationDate = it.creationDate
            if (creationDate != null) {
                return@lazy creationDate
            }
        }
        lastModified
    }

    /**
     * An orientation that differs from the stored exif_orientation also reports a change, even
     * when the parent's size check finds none.
     */
    override fun isSizeChanged(tuple: StorageRecord): Boolean {
        return super.isSizeChanged(tuple) || isOrientationChanged(tuple)
    }


    override fun populateExtra(tuple: StorageRecord, includeExtras: Boolean) {
        super.populateExtra(tuple, includeExtras)
        applyExifMetadata(tuple, includeExtras)
    }
}
