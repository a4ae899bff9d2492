/*
 * Top-level JSON wrapper. The list stays null when the JSON has no "packages" key.
 */
package com.gallavio.photoeditorpackage.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CustomPhotoEditorPackages(
        @SerializedName("packages")
        val packages: List<CustomPhotoEditorPackage>?
) : Serializable
