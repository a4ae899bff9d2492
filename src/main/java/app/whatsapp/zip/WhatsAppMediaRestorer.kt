/*
 * Finds the previous WhatsApp backup record in the files source, forces a fresh download of it,
 * and reads its restore info. Later it deletes old backup records whose names are absent from a
 * new set. fetchMediaRestoreInfo looks the record up twice: once to decide whether it exists, and
 * once inside the chain to get the record itself. With no record it emits the empty restore info.
 * deleteStaleBackups treats that same empty value as nothing to clean, so the fetch result can be
 * passed straight to it.
 */
package app.whatsapp.zip

import android.net.Uri
import app.backup.ChatBackupStore
import app.db.SourceRegistry
import com.gallavio.client.controller.DeleteItemsHandler
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.util.LocalFile
import com.gallavio.whatsapp.restore.WhatsAppMediaRestoreInfo
import io.reactivex.Single
import io.reactivex.functions.Function
import java.util.Vector

class WhatsAppMediaRestorer(
    private val whatsAppFileSystemInfo: ChatBackupStore,
    private val whatsAppZipHandler: WhatsAppZipHandler,
    private val whatsAppBackupDownloader: WhatsAppBackupDownloader,
    private val refreshablePluginManager: SourceRegistry,
    private val deleteItemsHandler: DeleteItemsHandler
) {

    fun fetchMediaRestoreInfo(): Single<WhatsAppMediaRestoreInfo> {
        // fromCallable defers the table lookup until subscription; the identity map passes the
        // Boolean through unchanged.
        return Single.fromCallable { hasBackupTuple() }
            .map(IDENTITY_BOOLEAN)
            .flatMap { exist ->
                if (!exist) {
                    Single.just(WhatsAppMediaRestoreInfo.empty())
                }
                else {
                    // The record is looked up again rather than carried over from the check. If it
                    // has vanished in between, RxJava 2 fails the Single on the null callable
                    // result. Passing true forces a redownload before the ZIP is read from its
                    // local path.
                    createBackupTupleSingle()
                        .map { oldChatsBackupTuple ->
                            whatsAppBackupDownloader.ensureDownloaded(
                                oldChatsBackupTuple,
                                true
                            )
                        }
                        .map { oldChatsBackupTuple -> toLocalFile(oldChatsBackupTuple) }
                        .flatMap { oldChatsBackupFile -> whatsAppZipHandler.readRestoreInfo(oldChatsBackupFile) }
                }
            }
    }

    fun deleteStaleBackups(newBackupsTuple: List<StorageRecord>, oldBackups: WhatsAppMediaRestoreInfo) {
        // Equality with the empty info means no previous backup was found, so there is nothing to
        // compare against.
        if (oldBackups == WhatsAppMediaRestoreInfo.empty()) {
            return
        }

        val newFileNames = ArrayList<String>(10)
        for (newBackupTuple in newBackupsTuple) {
            newFileNames.add(MediaMetadataUtils.getName(newBackupTuple))
        }

        // With new names [a, b] and old names [a, c], only c is looked up, and its key is
        // collected if a record matches; a is kept.
        val staleBackupKeys = Vector<Long>()
        for (oldFileName in oldBackups.fileNames) {
            if (!newFileNames.contains(oldFileName)) {
                // 256 is the files plugin
                val filesPlugin = refreshablePluginManager.getSourceById(256)
                val oldBackupTuple =
                    MediaMetadataUtils.findFirstItem("name", oldFileName, filesPlugin.table)
                if (oldBackupTuple != null) {
                    // Keys are cast to Long and sent to the delete handler in one synchronous
                    // call, made only when at least one key was found.
                    staleBackupKeys.addElement(oldBackupTuple.getKey() as Long)
                }
            }
        }

        if (!staleBackupKeys.isEmpty()) {
            deleteItemsHandler.deleteItemsSync(staleBackupKeys)
        }
    }

    private fun hasBackupTuple(): Boolean {
        return findBackupTuple() != null
    }

    private fun createBackupTupleSingle(): Single<StorageRecord> {
        return Single.fromCallable { findBackupTuple() }
    }

    /**
     * Only the file name of the configured backup path is matched, so the record is found by name
     * regardless of its directory.
     */
    private fun findBackupTuple(): StorageRecord? {
        val file = LocalFile(whatsAppFileSystemInfo.getBackupFilePath())
        val fileName = file.name
        // 256 is the files plugin
        val filesPlugin = refreshablePluginManager.getSourceById(256)
        return MediaMetadataUtils.findItemByName(fileName, filesPlugin.table)
    }

    private fun toLocalFile(record: StorageRecord): LocalFile {
        // item_path holds a URI string. Only its path component is kept, so a file URI becomes a
        // plain filesystem path.
        val uri = Uri.parse(record.getString(record.getFieldIndex("item_path")))
        val localPath = uri.path
        return LocalFile(localPath)
    }

    companion object {
        private val IDENTITY_BOOLEAN = Function<Boolean, Boolean> { it }
    }
}
