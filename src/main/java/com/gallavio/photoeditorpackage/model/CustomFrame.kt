/*
 * Describes a decorative photo frame as read from JSON by Gson and passed around as a Java
 * Serializable. A frame has a cover image, a relative scale, a vertical or horizontal style, and a
 * list of side assets. Each asset sits on one edge of the image. It either repeats or stretches
 * its required middle image, with optional start and end images at its two ends.
 */
package com.gallavio.photoeditorpackage.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CustomFrame(
        @SerializedName("id")
        val id: String,
        @SerializedName("coverURL")
        val cover: String,
        @SerializedName("relativeScale")
        val relativeScale: Float,
        @SerializedName("style")
        val style: Style,
        @SerializedName("assets")
        val assets: List<Asset>
) : Serializable {

    /**
     * The middle image is always present, while the start and end caps may be absent, which leaves
     * them null.
     */
    class Asset(
            @SerializedName("position")
            val position: Position,
            @SerializedName("mode")
            val mode: Mode,
            @SerializedName("startURL")
            val startURL: String?,
            @SerializedName("midURL")
            val midURL: String,
            @SerializedName("endURL")
            val endURL: String?
    ) : Serializable {

        /**
         * Each constant is read from the lowercase JSON string named in its annotation. The mode
         * and style enums below work the same way.
         */
        enum class Position : Serializable {

            @SerializedName("top")
            TOP,
            @SerializedName("bottom")
            BOTTOM,
            @SerializedName("left")
            LEFT,
            @SerializedName("right")
            RIGHT

        }

        enum class Mode : Serializable {

            @SerializedName("repeat")
            REPEAT,
            @SerializedName("stretch")
            STRETCH

        }

    }

    enum class Style : Serializable {

        @SerializedName("vertical")
        VERTICAL,
        @SerializedName("horizontal")
        HORIZONTAL

    }

}
