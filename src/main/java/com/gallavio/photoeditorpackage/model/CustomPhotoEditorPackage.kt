/*
 * Describes a dated bundle of frames and stickers parsed from JSON. It reports whether the current
 * moment falls inside its availability window.
 */
package com.gallavio.photoeditorpackage.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

import org.joda.time.DateTime

class CustomPhotoEditorPackage(
        @SerializedName("startDate")
        val startDate: Date,
        @SerializedName("endDate")
        val endDate: Date,
        @SerializedName("frames")
        val frames: List<CustomFrame>,
        @SerializedName("stickers")
        val stickers: List<CustomSticker>
) : Serializable {

    /**
     * This is recomputed on every read against the device clock, and both bounds are inclusive, so
     * a package is active exactly at its start and end instants.
     */
    val isActive: Boolean
        get() {
            val now = DateTime.now().toDate()
            return now >= startDate && now <= endDate
        }

}
