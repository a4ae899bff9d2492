/*
 * Supplies parsed EXIF data for a picture from either a content Uri or a file.
 */
package com.gallavio.storage.picture

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File

public interface ExifInterfaceProvider {

    fun readExif(uri: Uri): ExifInterface?

    fun readExif(file: File): ExifInterface?
}
