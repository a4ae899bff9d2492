/*
 * Restores a backup's media. Each listed file name is downloaded if needed, its record is turned
 * into a local file, and the verifier checks it. Then all the files are unzipped together into the
 * media folder. The work is subscribed on the IO scheduler. An error thrown at any step becomes a
 * failed result instead of an error signal, so subscribers receive a result object.
 */
package com.gallavio.whatsapp.restore

import android.net.Uri
import app.backup.ChatBackupStore
import app.whatsapp.zip.WhatsAppBackupDownloader
import app.whatsapp.zip.WhatsAppBackupVerifier
import app.whatsapp.zip.WhatsAppZipHandler
import com.gallavio.client.source.StorageRecord
import com.gallavio.util.LocalFile
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class WhatsAppMediaRestorer(
    private val backupDownloader: WhatsAppBackupDownloader,
    private val whatsAppBackupVerifier: WhatsAppBackupVerifier,
    private val whatsAppZipHandler: WhatsAppZipHandler,
    private val backupStore: ChatBackupStore
) : MediaRestoreExecutor {

    /**
     * Files are handled in list order and gathered with toList before unzipping, so one failing
     * file stops the whole restore before any unzip starts. An empty fileNames list still produces
     * an empty list, which is passed on to ensureMediaFolder and unzipMediaBackups.
     */
    override fun restoreMedia(restoreInfo: WhatsAppMediaRestoreInfo): Single<WhatsAppRestoreOperationResult> =
        Observable.fromIterable(restoreInfo.fileNames)
            .map { fileName ->
                backupDownloader.ensureDownloadedByName(fileName)
            }
            .map { mediaFileRecord ->
                parseItemPath(mediaFileRecord)
            }
            .map { backupFile ->
                whatsAppBackupVerifier.verifyMediaBackup(backupFile)
                // The verifier's return value is dropped; only a thrown exception stops the chain,
                // and the file passes on unchanged.
                backupFile
            }
            .toList()
            .flatMapCompletable { itemList ->
                backupStore.ensureMediaFolder().andThen(
                    whatsAppZipHandler.unzipMediaBackups(itemList)
                )
            }
            .toSingleDefault(WhatsAppRestoreOperationResult.Factory.completed())
            .onErrorReturn(MediaErrorMapper)
            .subscribeOn(Schedulers.io())

    // The record stores the downloaded file location as a URI string
    private fun parseItemPath(mediaFileRecord: StorageRecord): LocalFile {
        val mediaRecordPath =
            Uri.parse(mediaFileRecord.getStringValue(mediaFileRecord.getField("item_path")))
        return LocalFile(mediaRecordPath.path)
    }

    /**
     * Wraps any throwable from the chain in a failed result that carries it.
     */
    private object MediaErrorMapper: Function<Throwable, WhatsAppRestoreOperationResult> {

        override fun apply(it: Throwable) =
            WhatsAppRestoreOperationResult.Factory.failed(it)

    }

}
