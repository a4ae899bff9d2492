package com.gallavio.client.source.scanner

import java.io.Serializable

/**
 * Import mode chosen for a source.
 */
sealed class ImportMode: Serializable {

    /** No upload criteria. Nothing will be imported. */
    object None: ImportMode()

    /** Only one upload criteria: upload everything. */
    object All: ImportMode()

    /** Smart import, bounded by the given size. */
    data class Smart(val size: Long): ImportMode()

    /**
     * Type checks rather than equality, so any Smart instance counts as smart whatever its size.
     */
    fun isImportAll() = this is All

    fun isImportNone() = this is None

    fun isImportSmart() = this is Smart

}
