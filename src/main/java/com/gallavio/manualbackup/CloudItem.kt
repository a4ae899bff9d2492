/*
 * Wraps an ItemHash as a backup item whose identity, equality and hash code come only from that
 * hash.
 */
package com.gallavio.manualbackup

/**
 * Implementation of a cloud item
 */
class CloudItem(override val hash: ItemHash): BackupItem {
    override fun isSameItem(item: BackupItem) =
        BackupItem.HashMatcher.isSameItem(this, item)

    /**
     * This calls the other item's isSameItem, so a CloudItem equals a MediaStoreItem with an equal
     * hash.
     */
    override fun equals(other: Any?) =
        (other as? BackupItem)?.isSameItem(this) ?: false

    override fun hashCode() =
        hash.hashCode()

    override fun toString() = "CloudItem(hash=$hash)"
}
