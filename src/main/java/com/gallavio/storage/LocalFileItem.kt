package com.gallavio.storage

import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.platform.PlatformLocator
import com.gallavio.util.setString
import java.io.File

/**
 * Local item backed by a plain file; each property reads the file at most once, on first access.
 */
open class LocalFileItem(val file: File) : LocalItem() {

    private val nameLazy = lazy { file.getName() }
    private val sizeLazy = lazy { file.length() }
    private val lastModifiedLazy = lazy { file.lastModified() }
    /**
     * Creation date is the file's last-modified time, read at most once.
     */
    private val creationDateLazy = lazy { lastModified }
    private val mimeTypeLazy = lazy {
        PlatformLocator.getUrlHelper().run {
            getMimeTypeFromExtension(getUrlExtension(file.getName()))
        }
    }

    override val mediaType: String = "file"
    /**
     * Null when the file has no parent, in which case populateTuple leaves native_folder_name
     * unset.
     */
    override val nativeFolderName: String? by lazy { file.getParentFile()?.getName() }
    override val name by nameLazy
    override val size by sizeLazy
    override val lastModified by lastModifiedLazy
    override val mimeType by mimeTypeLazy
    override val creationDate by creationDateLazy

    override fun createTuple(table: Table): StorageRecord? =
        MediaMetadataUtils.findItemByFile(file, table)

    override fun populateExtra(tuple: StorageRecord, insertion: Boolean) {
        tuple.setString("item_path", "file://" + file.getPath())
        // A changed file is the content now: the uri of an earlier download would be read in its place,
        // so it is cleared, as a new file's row has none, and the upload reads item_path.
        if (!insertion) tuple.setStringField(tuple.getColumnIndex("item_uri"), null)
    }

    /**
     * Nothing is held open, so there is nothing to free.
     */
    override fun release() = Unit
}
