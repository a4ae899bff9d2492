/*
 * Shared picture behaviour built on the implementer's exif: it detects orientation changes against
 * a record and copies EXIF tags into it.
 */
package com.gallavio.storage.picture

import androidx.exifinterface.media.ExifInterface
import com.gallavio.client.source.StorageRecord
import com.gallavio.util.StringUtils
import com.gallavio.util.getString
import com.gallavio.util.setLong
import com.gallavio.util.setString

interface PictureItem {

    val exif: ExifInterface?

    fun defaultType() = "picture"

    /**
     * A blank or missing orientation never counts as a change. Otherwise, a stored value of 1
     * against a current value of 6 returns true.
     */
    fun isOrientationChanged(tuple: StorageRecord): Boolean {
        val orientation = exif?.orientation

        return if (StringUtils.isNotBlank(orientation)) {
            orientation != tuple.getString("exif_orientation")
        } else {
            false
        }
    }

    /**
     * Writes nothing unless includeExtras is true or exif is non-null; each tag is set only when
     * present, so older values stay.
     */
    fun applyExifMetadata(tuple: StorageRecord, includeExtras: Boolean) {
        if (includeExtras) {
            exif?.cameraModel?.let {
                tuple.setString("exif_device_model", it)
            }
            exif?.cameraMaker?.let {
                tuple.setString("exif_device_maker", it)
            }
            exif?.imageWidth?.let {
                if (it > 0) {
                    tuple.setLong("exif_width", it.toLong())
                }
            }
            exif?.imageHeight?.let {
                if (it > 0) {
                    tuple.setLong("exif_height", it.toLong())
                }
            }
            exif?.orientation?.let {
                if (StringUtils.isNotBlank(it)) {
                    tuple.setString("exif_orientation", it)
                }
            }
        }
    }
}
