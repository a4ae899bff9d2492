/*
 * Flattens a Label into WorkManager Data under label_ keys and rebuilds it on the other side, so a
 * label can travel as work input. putLabel and getLabel must use the same keys, or fields come
 * back as defaults.
 */
package com.gallavio.android.work.label

import androidx.work.Data
import com.gallavio.client.source.Label
import com.gallavio.label.model.Cover

fun Data.Builder.putLabel(label: Label): Data.Builder {
    this.putLong("label_id", label.id)
    this.putString("label_guid", label.guid)
    this.putString("label_name", label.name)
    this.putLong("label_setId", label.setId)
    this.putString("label_origin", label.origin)
    this.putLong("label_coverId", label.coverId)
    this.putString("label_labelType", label.labelType)
    this.putInt("label_itemsCount", label.itemsCount)
    this.putBoolean("label_isCollaborative", label.isCollaborative)
    return this
}

/**
 * Missing numbers read back as -1 and the collaborative flag as false. The cover is rebuilt
 * holding only its item id, taken from label_coverId.
 */
fun Data.getLabel(): Label {
    return Label(
        getLong("label_id", -1L),
        getString("label_guid"),
        getString("label_name"),
        getLong("label_setId", -1L),
        getString("label_origin"),
        Cover().apply {
            coverItemId = getLong("label_coverId", -1L)
        },
        getString("label_labelType"),
        getInt("label_itemsCount", -1),
        getBoolean("label_isCollaborative", false)
    )
}
