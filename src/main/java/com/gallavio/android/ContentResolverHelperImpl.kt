/*
 * Answers questions about content URIs by querying the Context's ContentResolver, choosing a
 * strategy by API level. Below Android Q it reads MediaStore's DATA column to get a file path and
 * works from a java.io.File. From Q on it reads DISPLAY_NAME, MIME_TYPE, DATE_TAKEN, DATE_ADDED or
 * RELATIVE_PATH instead, and for document URIs it first tries DocumentFile. Each query looks only
 * at the first row, and a null cursor or empty result ends in a default such as an empty string, 0
 * or false. The private paths close their cursors through use or finally, while query hands its
 * cursor to the caller.
 */
package com.gallavio.android

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile

import com.gallavio.util.AppLogger
import com.gallavio.util.FileUtils
import com.gallavio.util.StringUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class ContentResolverHelperImpl(private val context: Context) : ContentResolverHelper {

    /**
     * The resolver is read from the context on every call, and every query in this class goes
     * through it.
     */
    override fun getContentResolver(): ContentResolver {
        val contentResolver = context.contentResolver
        return contentResolver
    }

    /**
     * True only when the query returns a cursor with at least one row; a null cursor or an empty
     * result gives false, and use closes the cursor before returning.
     */
    override fun exists(uri: Uri): Boolean {
        val cursor = getContentResolver().query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                return true
            }
        }

        return false
    }

    override fun isDocumentFile(uri: Uri): Boolean {
        return DocumentFile.isDocumentUri(context, uri)
    }

    /**
     * Below Q the name comes from the file path in the DATA column. From Q on it is DISPLAY_NAME,
     * with an extension added from the MIME type when the name has none. Both paths return an
     * empty string when no row is found.
     */
    override fun getFileName(uri: Uri): String {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            getLegacyFileName(uri)
        } else {
            getDisplayNameFromQuery(uri)
        }
    }

    /**
     * Below Q this returns FileUtils.getCreationTime of the file found through the DATA column,
     * via getLegacyFileSize. From Q on it reads DATE_TAKEN and falls back to DATE_ADDED. Both
     * paths return 0 when the URI yields no row.
     */
    override fun getDateTaken(uri: Uri): Long {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            getLegacyFileSize(uri)
        } else {
            getDateTakenFromQuery(uri)
        }
    }

    private fun getLegacyFileName(uri: Uri): String {
        val file = getLegacyFile(uri)
        file?.let {
            return file.name
        }
        return ""
    }

    private fun getLegacyFileSize(uri: Uri): Long {
        val file = getLegacyFile(uri)
        file?.let {
            return FileUtils.getCreationTime(file)
        }
        return 0
    }

    /**
     * Reads the file system path from the DATA column of the first row and wraps it in a File;
     * returns null when there is no cursor or no row. Both legacy paths below Q use it.
     */
    private fun getLegacyFile(uri: Uri): File? {

        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = getContentResolver().query(uri, projection, null, null, null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                val column = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val data = cursor.getString(column)
                return File(data)
            }
        }

        return null
    }

    private fun getDateTakenFromQuery(uri: Uri): Long {

        val projection = arrayOf(MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED)
        val cursor = getContentResolver().query(uri, projection, null, null, null)
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                val dateTakenIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                val dateTaken = cursor.getLong(dateTakenIndex)

                // DATE_TAKEN is in milliseconds but DATE_ADDED is in seconds, so the fallback
                // multiplies by 1000; for example, a DATE_ADDED of 1700000000 yields
                // 1700000000000. A DATE_TAKEN value of 0 triggers this fallback.
                return if (dateTaken == 0L) {
                    val dateAddedIndex =
                        cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
                    cursor.getLong(dateAddedIndex) * 1000
                } else {
                    dateTaken
                }
            }
        }

        return 0
    }

    private fun getDisplayNameFromQuery(uri: Uri): String {

        val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE)
        val cursor = getContentResolver().query(uri, projection, null, null, null)

        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex =
                    cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val fileName = cursor.getString(nameIndex)

                val mineTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                val mineType = cursor.getString(mineTypeIndex)

                return appendExtension(fileName, mineType)
            }
        }

        return ""
    }

    /**
     * Returns null both when the target file no longer exists, which is not logged, and on any
     * other failure, which is logged; callers must close a non-null stream.
     */
    override fun openStream(uri: Uri): InputStream? {
        var stream: InputStream? = null
        try {
            stream = getContentResolver().openInputStream(uri)
        } catch (e: FileNotFoundException) {
            // The exception is thrown if the file has been deleted
        } catch (ex: Exception) {
            AppLogger.error(TAG, { "Cannot open the stream to Uri: $uri" }, ex)
        }

        return stream
    }

    /**
     * A non-empty display name is kept, and a dot plus the extension that MimeTypeMap gives for
     * the MIME type is appended only when StringUtils.getFileExtension yields null or empty. If it
     * does so for 'IMG_01' with image/jpeg, the result is 'IMG_01.jpg'. A null display name
     * becomes an empty string.
     */
    private fun appendExtension(displayName: String?, mimeType: String?): String {
        var fileName = displayName

        // If not empty
        if (fileName?.isNotEmpty() == true) {
            // Check if there is an extension, it seems that there is not always

            // If it is empty, append the correct extension
            StringUtils.getFileExtension(fileName).let { extension: String? ->
                if (extension == null || extension.isEmpty()) {
                    val ext = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(mimeType)
                    fileName += ".$ext"
                }
            }
        }

        return fileName ?: ""
    }

    /**
     * Passes the projection straight to the resolver with no selection or sort order; the caller
     * owns the returned cursor and must close it.
     */
    override fun query(uri: Uri, projection: Array<String>): Cursor? {
        val cursor = getContentResolver().query(uri, projection, null, null, null)
        return cursor
    }

    /**
     * From Q on, document URIs are tried first through DocumentFile and then by splitting the URI
     * path. Any URI not answered there falls through to MediaStore's RELATIVE_PATH. Below Q, the
     * parent directory of the DATA path is used. Query failures are logged and leave an empty
     * string.
     */
    override fun getParentFolderName(uri: Uri): String? {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (isDocumentFile(uri)) {

                val documentTreeFile = DocumentFile.fromTreeUri(context, uri)

                // Use the parent's name when the document has a parent
                if (documentTreeFile?.parentFile != null) {
                    return documentTreeFile.parentFile?.name
                }

                // Otherwise take the next to last segment of the path after ':'
                val path = uri.path
                // Takes the text after the first ':', or the whole path when there is none because
                // indexOf returns -1, and splits it on '/'; for example,
                // '/tree/primary:DCIM/Camera/a.jpg' gives [DCIM, Camera, a.jpg].
                val segmentArray: List<String>? = path?.let {
                    val split = uri.path

                    val containsString = split?.substring(split.indexOf(':') + 1)

                    containsString?.split('/')
                }

                // At least two segments are needed, giving 'Camera' in the example above; a path
                // with a single segment falls through to the MediaStore query below.
                if (segmentArray?.isNotEmpty() == true && segmentArray.size > 1) {
                    return segmentArray[segmentArray.size - 2]
                }
            }


            val projection = arrayOf(MediaStore.MediaColumns.RELATIVE_PATH)
            var cursor: Cursor? = null
            var parentFolderPath = ""
            try {
                cursor = getContentResolver().query(uri, projection, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                    val relativePath = cursor.getString(index)

                    try {
                        // File drops the trailing separator, so a RELATIVE_PATH of
                        // 'Pictures/Holidays/' gives 'Holidays'.
                        parentFolderPath = File(relativePath).name
                    } catch (ex: Exception) {
                        // Use the name format retrieved from MediaStore (e.g. Downloads/ParentFoldername/)
                        parentFolderPath = relativePath
                        AppLogger.error(TAG, { "Failed to read parent folder" }, ex)
                    }
                }
            } catch (ex: Exception) {
                AppLogger.error(TAG, { "Failed to read parent folder" }, ex)
            } finally {
                // Closing in finally releases the cursor even when reading a column throws.
                cursor?.close()
            }

            return parentFolderPath
        } else {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            var cursor: Cursor? = null
            var parentPathFolderName = ""
            try {
                cursor = getContentResolver().query(uri, projection, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val fullPath = cursor.getString(index)
                    try {
                        // Uses the name of the DATA path's parent directory, so
                        // '/sdcard/DCIM/Camera/a.jpg' gives 'Camera'; a path with no parent gives
                        // an empty string.
                        File(fullPath).let { file ->
                            parentPathFolderName = file.parentFile?.name ?: ""
                        }
                    } catch (ex: Exception) {
                        // Use the full path retrieved from MediaStore
                        parentPathFolderName = fullPath
                        AppLogger.error(TAG, { "Failed to read parent folder" }, ex)
                    }
                }
            } catch (ex: Exception) {
                AppLogger.error(TAG, { "Failed to read parent folder" }, ex)
            } finally {
                cursor?.close()
            }

            return parentPathFolderName
        }
    }

    companion object {
        private const val TAG = "ContentResolverHelperImpl"
    }
}
