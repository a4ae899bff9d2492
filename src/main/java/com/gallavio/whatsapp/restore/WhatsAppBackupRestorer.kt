/*
 * Restores a chats backup from a storage record. It makes sure the backup is downloaded, resolves
 * its local path and verifies it. It then ensures the database folder exists and deletes the
 * current database files. Finally it scans the archive for media restore info. Any failure along
 * the way becomes an error result, and the work runs on the IO scheduler.
 */
package com.gallavio.whatsapp.restore

import android.net.Uri
import app.backup.ChatBackupStore
import app.whatsapp.zip.WhatsAppBackupDownloader
import app.whatsapp.zip.WhatsAppBackupVerifier
import app.whatsapp.zip.WhatsAppZipHandler
import com.gallavio.client.source.StorageRecord
import com.gallavio.util.LocalFile
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class WhatsAppBackupRestorer(
        private val downloader: WhatsAppBackupDownloader,
        private val verifier: WhatsAppBackupVerifier,
        private val zipHandler: WhatsAppZipHandler,
        private val backupStore: ChatBackupStore
) : BackupRestorer {

    private fun toLocalFile(record: StorageRecord): LocalFile {
        val location = record.getStringField(record.getFieldIndex("item_path"))
        val uri = Uri.parse(location)
        return LocalFile(uri.path)
    }

    override fun restoreBackup(backupToRestore: StorageRecord): Single<RestoreOperationResult> {
        return Single.fromCallable { downloader.ensureDownloaded(backupToRestore) }
                .map { toLocalFile(it) }
                .map {
                    // The verifier's return value is not used, so only a thrown exception stops
                    // the chain here.
                    verifier.verifyChatsBackup(it)
                    it
                }
                // Remove the existing database before restoring
                .flatMap {
                    // The file passes through unchanged once the folder is ready and the old
                    // database files are removed.
                    backupStore.ensureDatabaseFolder()
                            .andThen(backupStore.deleteDatabaseFiles())
                            .toSingleDefault(it)
                }
                .flatMap { zipHandler.scanRestoreInfo(it) }
                .map { RestoreOperationResult.createSuccess(it) }
                .onErrorReturn { RestoreOperationResult.createError(it) }
                .subscribeOn(Schedulers.io())
    }

}
