/*
 * Describes a local media item through abstract values and copies them into a storage record.
 * populateTuple writes fixed defaults only when inserting. Then, on every call, it refreshes the
 * name, size and dates, marks the record dirty, lets the subclass add its own columns and finally
 * calls release.
 */
package com.gallavio.storage

import com.gallavio.client.source.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.getLong
import com.gallavio.util.setLong
import com.gallavio.util.setString
import java.util.TimeZone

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
     * True when no size is stored or the stored size differs: a stored null, or a stored 2048
     * against a current 4096, both give true.
     */
    open fun isSizeChanged(tuple: StorageRecord): Boolean {
        val currentSize = size
        val storedSize = tuple.getLong("size")
        return storedSize == null || currentSize != storedSize
    }

    fun populateTuple(tuple: StorageRecord, insertion: Boolean) {
        try {
            if(insertion) {
                tuple.setString("media_type", mediaType)
                tuple.setString("thumbnail_path", "")
                tuple.setString("preview_path", "")
                tuple.setString("item_remote_url", "")
                tuple.setString("item_path", "")
                var creationDate = this.creationDate
                // The zone offset is computed but not applied to the stored dates
                var timeZone = TimeZone.getDefault().getOffset(creationDate.toLong())
                tuple.setLong("creation_date", creationDate)
                tuple.setLong("uploaded", System.currentTimeMillis())
                tuple.setLong("upload_content_status", 0)
                tuple.setLong("synchronized", 0)
                tuple.setLong("deleted", 0)
                tuple.setLong("parent_folder_id", -1)
                mimeType?.let { tuple.setString("mime", it) }
            }
            // A null folder name, like a null mime above, leaves that column unchanged.
            nativeFolderName?.let { tuple.setString("native_folder_name", it) }
            tuple.setString("name", name)
            tuple.setLong("size", size)
            var lastModified = this.lastModified
            var timeZone = TimeZone.getDefault().getOffset(lastModified.toLong())
            tuple.setLong("last_modified", lastModified)
            // last_modified and modification_date receive the same value.
            var modificationDate = this.lastModified
            timeZone = TimeZone.getDefault().getOffset(modificationDate.toLong())
            tuple.setLong("modification_date", modificationDate)
            // These flags are set on updates too, so every repopulated record counts as changed
            // locally.
            tuple.setLong("dirty_content", 1)
            tuple.setLong("dirty", 1)
            tuple.setLong("item_remote_dirty", 0)
            // Runs after the defaults, so a subclass can replace values such as the empty
            // item_path.
            populateExtra(tuple, insertion)
        } finally {
            // Sits in finally so resources such as a subclass's cursor are freed even when a
            // setter throws, and all values are read before this call.
            release()
        }
    }
}
