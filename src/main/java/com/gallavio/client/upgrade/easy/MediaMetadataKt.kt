/*
 * Clears the media_type column in both tables of a source context, the main table and its data
 * table. For each table it begins an update, builds a filter that sets media_type and applies it.
 * An IOException propagates out of cleanPlugin.
 */
package com.gallavio.client.upgrade.easy

import app.db.SourceContext
import com.gallavio.client.storage.RecordFilter
import com.gallavio.client.storage.Table
import java.io.IOException

@Throws(IOException::class)
fun cleanPlugin(plugin: SourceContext) {
    cleanMetadata(plugin)
}

@Throws(IOException::class)
private fun cleanMetadata(plugin: SourceContext) {
    val metadataTable = plugin.table
    cleanTable(metadataTable)

    val excludedMetadataTable = plugin.dataTable
    cleanTable(excludedMetadataTable)
}

@Throws(IOException::class)
private fun cleanTable(table: Table) {
    table.beginUpdate()
    val filter: RecordFilter = table.createFilter()
    filter.setValue(table.columnIndex("media_type"), false, 8, "NULL")
    table.update(filter)
}
