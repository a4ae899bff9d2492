/*
 * Extension properties that read the EXIF values the picture items use: the capture date in epoch
 * milliseconds, pixel dimensions, camera make and model, and the raw orientation string. Only the
 * capture date is parsed; the others return the attribute as stored.
 */
package com.gallavio.storage.picture

import androidx.exifinterface.media.ExifInterface
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.gallavio.util.Iso8601Parser
import java.util.Calendar

internal val ExifInterface.creationDate: Long?
    get() {
        this.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let {

            // Strips the EXIF date separators and joins date and time with 'T'
            val parsedResult = it.replace(":", "")
                .replace("':'", "")
                .replace(" ", "T")

            // A value without a zone suffix is marked UTC by appending Z, so YYYY:MM:DD HH:MM:SS
            // becomes YYYYMMDDTHHMMSSZ before parsing.
            val dateString = if (!parsedResult.endsWith("Z", true)) {
                "${parsedResult}Z"
            } else {
                parsedResult
            }

            try {
                val cal = Iso8601Parser.parse(dateString).apply {
                    set(Calendar.MILLISECOND, 0)
                }

                val timestamp = cal.time.time

                // Timestamps of 5000 ms or less after the epoch are not returned, so the getter
                // falls through to null.
                if (timestamp > 5000) {
                    return timestamp
                }
            } catch (e: Exception) {
                // A parse failure is only logged, and the getter then returns null.
                AppLogger.info("LocalPicture",
                    object :
                        ValueSupplier<String> {
                        override fun get() = "Cannot parse EXIF creation date $dateString"
                    }
                )
            }
        }
        return null
    }

/**
 * Width and height return -1 when the tag is absent; PictureItem skips any value of 0 or less.
 */
internal val ExifInterface.imageWidth: Int
    get() {
        return this.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1)
    }

internal val ExifInterface.imageHeight: Int
    get() {
        return this.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1)
    }

internal val ExifInterface.cameraMaker: String?
    get() {
        return this.getAttribute(ExifInterface.TAG_MAKE)
    }

internal val ExifInterface.cameraModel: String?
    get() {
        return getAttribute(ExifInterface.TAG_MODEL)
    }

internal val ExifInterface.orientation: String?
    get() {
        return getAttribute(ExifInterface.TAG_ORIENTATION)
    }
