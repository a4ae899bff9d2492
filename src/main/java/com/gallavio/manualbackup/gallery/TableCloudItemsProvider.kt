/*
 * Reads the name and size of every row in the gallery table and hashes each pair into a CloudItem,
 * the same way local items hash display name and size.
 */
package com.gallavio.manualbackup.gallery

import android.database.Cursor
import app.db.SourceContext
import com.gallavio.manualbackup.CloudItem
import com.gallavio.manualbackup.CloudItemSet
import com.gallavio.manualbackup.ItemHash

internal class TableCloudItemsProvider(private val gallery: SourceContext) : CloudItemSet {

	/**
	 * Yields an empty set when the table is null or the query does not return a Cursor.
	 */
	override fun get(): HashSet<CloudItem> = gallery.table?.run {
		open()
		(query(arrayOf("name", "size"), null, null, null, null, null, null, null, null, false) as? Cursor)?.let { cursor ->
			val items = HashSet<CloudItem>()

			cursor.use {
				if (it.moveToFirst()) {
					do {
						val itemHash = ItemHash.create(it.getString(0), it.getLong(1))
						items.add(CloudItem(itemHash))
					} while (it.moveToNext())
				}
			}

			items
		}
	} ?: HashSet<CloudItem>()
}
