/*
 * Finds a local twin by name and size by handing the lookup to a detector for its media type.
 * Without storage permission it returns null. The detector map is built once, on the first
 * permitted lookup, from the source's filters.
 */
package com.gallavio.storage

import android.content.ContentResolver
import app.db.SourceContext
import app.state.StateFlags
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import java.util.HashMap

class LocalTwinDetection(
    private val contentResolver: ContentResolver,
    private val permissionsCheck: StateFlags,
    private val refreshablePlugin: SourceContext
) : LocalTwinDetection2 {

    /**
     * Filters are read only once, and types without a detector are left out, so lookups for those
     * types return null.
     */
    private val twinDetections: HashMap<String, LocalTwinDetection2> by lazy {
        AppLogger.info("LocalTwinDetection", ValueSupplier { "Initializing local twin detection for: " + refreshablePlugin.name })
        HashMap<String, LocalTwinDetection2>().apply {
            refreshablePlugin.filters.forEach { mediaType ->
                createDetection(mediaType)?.let { put(mediaType, it) }
            }
        }
    }

    override fun findTwin(
        name: String,
        size: Long,
        mediaType: String
    ): LocalItemInfo? = if (permissionsCheck.hasStoragePermission()) {
        twinDetections[mediaType]?.findTwin(name, size, mediaType)
    } else {
        null
    }

    /**
     * Only picture, audio and video have detectors.
     */
    private fun createDetection(mediaType: String) = when(mediaType) {
        "picture" -> ImageTwinDetection(contentResolver)
        "audio" -> AudioTwinDetection(contentResolver)
        "video" -> VideoTwinDetection(contentResolver)
        else -> null
    }
}
