/*
 * Writes one fixed creation timestamp into the "creation_date" column of every storage record it
 * is invoked on.
 */
package com.gallavio.picoftheday

import com.gallavio.client.source.StorageRecord

class CreationDateWriter(private val creationDate: Long) : (StorageRecord) -> Unit {

    override fun invoke(record: StorageRecord) {
        record.setField(
            record.getColumnIndex("creation_date"),
            creationDate
        )
    }
}
