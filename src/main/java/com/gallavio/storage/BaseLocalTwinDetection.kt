package com.gallavio.storage

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

/**
 * Shared by every detection subclass, so image and video logs use the same tag.
 */
private const val LOG_TAG = "LocalTwinDetection"

/**
 * Base implementation to detect local items.
 * A map of names pointing to available uri and path is built at first detection.
 */
open class BaseLocalTwinDetection(
    private val contentResolver: ContentResolver,
    private val uri: Uri
) : LocalTwinDetection2 {

    /**
     * Keyed by display name only: when several items share a name, the last row read replaces the
     * earlier ones.
     */
    private val twinMap = HashMap<String, LocalItemInfo>()
    private var initialized: Boolean = false

    /**
     * Try to detect a twin by using given name and size.
     *
     * @param name Twin name
     * @param size Twin size
     * @param mediaType Twin media type
     * @return nullable item info
     */
    override fun findTwin(name: String, size: Long, mediaType: String): LocalItemInfo? {
        // A name match counts only when the file still exists at the stored path with exactly the
        // requested size; the media type argument is not used.
        return buildTwinMap()?.get(name)?.also {
            AppLogger.debug(LOG_TAG, TwinDetectedMessage)
            val file = File(it.path)
            if (!file.exists() || file.length() != size) {
                return null
            }
        }
    }

    /**
     * Build map, do nothing if already initialized.
     *
     * @return twin map, null if it could not be built
     */
    private fun buildTwinMap(): HashMap<String, LocalItemInfo>? {
        // The map is built once per instance and then reused, so items added to the device
        // afterwards are not seen.
        if (initialized) {
            return twinMap
        }
        AppLogger.info(LOG_TAG) {
            "Initializing local twin detection for uri: $uri"
        }
        kotlin.run {
            try {
                // A null cursor still marks the map as built, leaving it empty for good.
                contentResolver.query(
                    uri,
                    arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA),
                    null,
                    null,
                    null
                )?.use {
                    AppLogger.debug(LOG_TAG, BuildingMapMessage)
                    if (it.moveToFirst()) {
                        do {
                            val name = it.getString(1)
                            // The item uri is built from the collection uri plus the row id,
                            // without opening the item.
                            val shallowUri = ContentUris.withAppendedId(uri, it.getLong(0))
                            val path = it.getString(2)
                            twinMap[name] = LocalItemInfo(shallowUri, path)
                        } while (it.moveToNext())
                    }
                    AppLogger.debug(LOG_TAG) {
                        "Twin detection map contains ${twinMap.size} items"
                    }
                }
                initialized = true
            } catch (throwable: Throwable) {
                AppLogger.error(LOG_TAG, FailedBuildMessage, throwable)
                val exception = RuntimeException("Failed to build twin detection map", throwable)
                FirebaseCrashlytics.getInstance().recordException(exception)
                // On failure the instance stays uninitialized, so the next lookup tries the query
                // again; rows read before the failure remain in the map.
                initialized = false
                return null
            }
        }
        return twinMap
    }

    /**
     * Message suppliers are passed to the logger instead of plain strings, so text is produced
     * only when the level is logged.
     */
    private object TwinDetectedMessage : ValueSupplier<String> {
        override fun get() = "Twin detected"
    }

    private object BuildingMapMessage : ValueSupplier<String> {
        override fun get() = "Building twin detection map"
    }

    private object FailedBuildMessage : ValueSupplier<String> {
        override fun get() = "Failed to build twin detection map"
    }
}
