/*
 * Contract for importing a local image file with an optional creation timestamp. Importing the
 * same picture twice is rejected by throwing LocalPictureAlreadyImported.
 */
package com.gallavio.picoftheday

import java.io.File
import java.io.Serializable

interface ImageImporter : Serializable {

    @Throws(LocalPictureAlreadyImported::class)
    fun importImageFile(file: File, creationDate: Long?)

    class LocalPictureAlreadyImported : Exception("Local POTD already imported")
}
