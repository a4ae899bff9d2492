/*
 * Copies a local file into the MediaStore collection that the media type's plugin names, and picks
 * display names that do not clash with rows already there. Both insertFile and nameExists take the
 * collection from the plugin's extra data and fall back to the Downloads collection. The result of
 * uniqueDisplayName can be passed to insertFile as the name of the new row.
 */
package com.gallavio.client.engine

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.media.MediaTypePluginRegistry
import com.gallavio.platform.PlatformLocator
import com.gallavio.util.StringUtils
import java.io.File

class MediaStoreFileSaver(private val mediaType: String, private val context: Context) {

    // Returns the part after the last dot, or an empty string if there is none.
    private fun stripDots(data: String): String = data.substringAfterLast('.', "")

    /**
     * Inserts a pending row, streams the file into it, then clears the pending flag. Returns the
     * new Uri, or null when the insert gives no Uri.
     */
    fun insertFile(file: File, fileName: String): Uri? {
        val values = ContentValues().run {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, PlatformLocator.getUrlHelper()
                          .getMimeType(stripDots(fileName)))
            // A pending row is hidden from other apps while its bytes are still being written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            this
        }
        
        val plugin = MediaTypePluginRegistry.findPlugin(mediaType)
        // Falls back to the Downloads collection when the plugin supplies no extra data.
        val collection = (plugin.extraData ?: MediaStore.Downloads.EXTERNAL_CONTENT_URI) as Uri
        
        val resolver = context.contentResolver
        
        // If openOutputStream returns null, the copy is skipped, but the row is still published
        // and its Uri is returned.
        resolver.insert(collection, values)?.let { insertUri ->
            resolver.openOutputStream(insertUri)?.use { os ->
                file.inputStream().use { it.copyTo(os) }
            }

            // The same values object is reused after clearing, so the update only sets IS_PENDING
            // to 0 and leaves the name and type untouched.
            values.run {
                clear()
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            
            resolver.update(insertUri, values, null, null)

            return insertUri
        }

        return null
    }

    /**
     * If a file by that name already exists, make it unique by adding a suffix.
     */
    fun uniqueDisplayName(fileName: String): String {
        // Example: if photo.jpg exists the loop tries photo-0.jpg, then photo-1.jpg, and so on;
        // README becomes README-0. Each try is built from the original name, so suffixes never
        // stack.
        var n = 0
        var newFileName = fileName

        while (nameExists(mediaType, newFileName, context)) {
            val p = fileName.lastIndexOf('.')
            newFileName = if (p != -1) {
                fileName.substring(0, p) + "-" + (n++) + fileName.substring(p)
            } else {
                fileName + "-" + (n++)
            }
        }

        return newFileName
    }
    
    /**
     * Runs an exact DISPLAY_NAME match against the same collection insertFile uses; a null cursor
     * counts as no match.
     */
    private fun nameExists(mediaType: String, displayName: String, context: Context): Boolean {
        val plugin = MediaTypePluginRegistry.findPlugin(mediaType)
        val collection: Uri = plugin.getExtraData() as? Uri ?: MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val resolver = context.contentResolver
        val cursor: Cursor? = resolver.query(
            collection,
            null,
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
            arrayOf(displayName),
            null
        )

        cursor?.use {
            return it.getCount() > 0
        }

        return false
    }
}
