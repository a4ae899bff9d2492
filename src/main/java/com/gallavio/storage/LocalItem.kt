package com.gallavio.storage

import com.gallavio.client.storage.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.getLong
import com.gallavio.util.setLong
import com.gallavio.util.setString
import java.util.TimeZone

/**
 * Source of one local item's fields for a storage record; populateTuple reads the properties and
 * then calls release.
 */
abstract class LocalItem {
    abstract fun release()
    abstract fun createTuple(table: Table): StorageRecord?
    abstract fun populateExtra(tuple: StorageRecord, insertion: Boolean)

    abstract val mediaType: String
    abstract val nativeFolderName: String?
    abstract val name: String
    abstract val size: Long
    abstract val lastModified: Long
    abstract val mimeType: String?
    abstract val creationDate: Long

    /**
     * A record with no stored size always counts as changed, so an item never measured is
     * rewritten.
     */
    open fun isSizeChanged(tuple: StorageRecord): Boolean {
        val currentSize = size
        val storedSize = getLong(tuple, "size")
        return storedSize == null || currentSize != storedSize
    }

    /**
     * Insertion-only defaults are written first; shared fields and populateExtra follow so a
     * subclass can overwrite them, such as the blank item_path.
     */
    fun populateTuple(tuple: StorageRecord, insertion: Boolean) {
        try {
            if(insertion) {
                setString(tuple,"media_type", mediaType)
                setString(tuple, "thumbnail_path", "")
                setString(tuple, "preview_path", "")
                setString(tuple, "item_remote_url", "")
                setString(tuple, "item_path", "")
                var creationDate = this.creationDate
                // The zone offset is computed but not applied to the stored dates
                var timeZone = TimeZone.getDefault().getOffset(creationDate.toLong())
                // The stored creation date is the raw value from creationDate, with no zone
                // adjustment.
                setLong(tuple, "creation_date", creationDate)
                setLong(tuple, "uploaded", System.currentTimeMillis())
                setLong(tuple, "upload_content_status", 0)
                setLong(tuple, "synchronized", 0)
                setLong(tuple, "deleted", 0)
                setLong(tuple, "parent_folder_id", -1)
                mimeType?.let { setString(tuple, "mime", it) }
            }
            nativeFolderName?.let { setString(tuple, "native_folder_name", it) }
            setString(tuple, "name", name)
            setLong(tuple, "size", size)
            var lastModified = this.lastModified
            var timeZone = TimeZone.getDefault().getOffset(lastModified.toLong())
            setLong(tuple, "last_modified", lastModified)
            var modificationDate = this.lastModified
            timeZone = TimeZone.getDefault().getOffset(modificationDate.toLong())
            setLong(tuple, "modification_date", modificationDate)
            // Every populate marks the record locally dirty and clears item_remote_dirty, on both
            // insert and update.
            setLong(tuple, "dirty_content", 1)
            setLong(tuple, "dirty", 1)
            setLong(tuple, "item_remote_dirty", 0)
            populateExtra(tuple, insertion)
        } finally {
            release()
        }
    }
}
