/*
 * Supplies a content uri's metadata as item values, read from one cursor that is queried lazily on
 * first use and positioned on its first row. Whether the uri is a document file picks both the
 * projection and, in each reader method, the column to read, so the two must stay in step. When
 * the query yields no row, every value takes a default of an empty string or zero. release closes
 * the cursor once the record is written.
 */
package com.gallavio.storage

import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.gallavio.android.ContentResolverHelper
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.setString
import java.io.File
import java.util.TimeZone

open class LocalUriItem(val uri: Uri, val contentResolverHelper: ContentResolverHelper) : LocalItem() {

    private val pathLazy = lazy { cursor?.let { dataPathFrom(it) } ?: "" }
    private val path by pathLazy
    private val nameLazy = lazy { cursor?.let { displayNameFrom(it) } ?: "" }
    private val sizeLazy = lazy { cursor?.let { sizeFrom(it) } ?: 0L }
    /**
     * apply computes the zone offset and discards it, so the cursor value passes through
     * unchanged.
     */
    private val lastModifiedLazy = lazy { cursor?.let { lastModifiedFrom(it) }?.apply { TimeZone.getDefault().getOffset(toLong()) } ?: 0L }
    // Falls back to the date added when no date taken is available
    private val creationDateLazy = lazy {
        (cursor?.let { dateTakenFrom(it) } ?: 0L).let { taken ->
            if (taken == 0L) cursor?.let { dateAddedFrom(it) } ?: 0L else taken
        }
    }
    /**
     * A null mime type becomes an empty string, so LocalItem writes mime on insertion instead of
     * skipping it.
     */
    private val mimeTypeLazy = lazy { cursor?.let { mimeTypeFrom(it) } ?: "" }

    override val mediaType: String = "file"
    override val nativeFolderName: String? by lazy { contentResolverHelper.getParentFolderName(uri) }
    override val name by nameLazy
    override val size by sizeLazy
    override val lastModified by lastModifiedLazy
    override val mimeType by mimeTypeLazy
    override val creationDate by creationDateLazy

    private val cursorLazy = lazy {
        // A result without a first row is closed at once and treated as no cursor, while a cursor
        // with a row stays open until release.
        contentResolverHelper.query(uri, projection)?.let { if (it.moveToFirst()) it else { it.close(); null } }
    }
    private val cursor by cursorLazy

    private val projectionLazy = lazy {
        if (contentResolverHelper.isDocumentFile(uri)) basicProjection else fullProjection
    }

    private val projection by projectionLazy

    private fun lastModifiedFrom(cursor: Cursor): Long =
        if (contentResolverHelper.isDocumentFile(uri)) {
            cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED))
        } else {
            // The media store column counts seconds, so it is scaled to milliseconds: 1,500
            // becomes 1,500,000.
            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)).times(1000)
        }

    private fun dataPathFrom(cursor: Cursor): String? =
        if (contentResolverHelper.isDocumentFile(uri)) null
        else cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))

    /**
     * The uri match is tried first, and the file lookup then uses path, which is empty for
     * document uris.
     */
    override fun createTuple(table: Table): StorageRecord? {
        return MediaMetadataUtils.findItemByUri(uri, table)
            ?: MediaMetadataUtils.findItemByFile(File(path), table)
            ?: null
    }

    override fun populateExtra(tuple: StorageRecord, insertion: Boolean) {
        // Both columns are written on insertion and update alike, so an update keeps item_uri set.
        tuple.setString("item_uri", uri.toString())
        tuple.setString("item_path", "file://$path")
    }

    /**
     * Document uris carry no added or taken dates, so both readers fall back to last-modified and
     * creationDate equals lastModified.
     */
    private fun dateAddedFrom(cursor: Cursor): Long =
        if (contentResolverHelper.isDocumentFile(uri)) {
            cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED))
        } else {
            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)).times(1000)
        }

    private fun dateTakenFrom(cursor: Cursor): Long =
        if (contentResolverHelper.isDocumentFile(uri)) {
            cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED))
        } else {
            // DATE_TAKEN is already in milliseconds and is not scaled, and a value of 0 makes
            // creationDate use DATE_ADDED times 1000.
            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN))
        }

    private fun mimeTypeFrom(cursor: Cursor): String? =
        if (contentResolverHelper.isDocumentFile(uri)) {
            cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
        } else {
            cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
        }

    private fun displayNameFrom(cursor: Cursor): String? =
        if (contentResolverHelper.isDocumentFile(uri)) {
            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
        } else {
            cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
        }

    private fun sizeFrom(cursor: Cursor): Long =
        if (contentResolverHelper.isDocumentFile(uri)) {
            cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
        } else {
            cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE))
        }

    /**
     * Reading cursor here starts its lazy query if nothing has read it yet, so the query may run
     * just to be closed.
     */
    override fun release() {
        cursor?.close()
    }

    companion object {
        private val fullProjection =
            arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
            )

        /**
         * Document uris expose no data path or media dates, which is why the readers switch to
         * last-modified for them.
         */
        private val basicProjection =
            arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
            )
    }
}
