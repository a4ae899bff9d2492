package com.gallavio.search

import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.util.AppLogger

/**
 * Picks, at random, one of the place and tag labels of a section (labelType "gallery", "docs",
 * "music") that hold items, to suggest it as a search word; null when the section has none.
 */
open class SearchLabelProvider(private val labels: Labels, private val labelType: String) {

    fun getLabel(): Label? {
        val labelsTable = labels.labelsTable
        val itemLabelsTable = labels.itemLabelsTable
        val origins = arrayOf(Labels.Origin.Constants.GEOLOCALIZED, Labels.Origin.Constants.TAGGED)
        return try {
            labelsTable.open()
            itemLabelsTable.open()
            val cursor = labelsTable.select(
                null, null,
                labels.buildItemLabelsWhere(origins, labelType, false, -1),
                null,
                labelsTable.name + ", " + itemLabelsTable.name,
                labelsTable.name + "._id", null,
                "RANDOM()", "1",
                true
            )
            try {
                if (cursor.hasMoreElements()) Labels.toLabel(cursor.nextElement()) else null
            } finally {
                cursor.close()
            }
        } catch (e: Exception) {
            AppLogger.error("SearchLabelProvider", { "Cannot load a search label for $labelType" }, e)
            null
        }
    }
}
