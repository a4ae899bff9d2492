/*
 * Column-name wrappers over StorageRecord's index-based accessors, resolving each name through
 * getCursorIndex.
 */
package com.gallavio.util

import com.gallavio.client.source.StorageRecord

fun StorageRecord.setString(colName: String, value: String) {
    addString(getCursorIndex(colName), value)
}

/**
 * A null column yields null instead of being read by index.
 */
fun StorageRecord.getString(colName: String): String? {
    return if (!isNull(colName)) {
        getString(getCursorIndex(colName))
    } else null
}

fun StorageRecord.setLong(colName: String, value: Long) {
    addLong(getCursorIndex(colName), value)
}

/**
 * Uses the same null check, so a null column yields null rather than a number.
 */
fun StorageRecord.getLong(colName: String): Long? {
    return if (!isNull(colName)) {
        getLong(getCursorIndex(colName))
    } else null
}
