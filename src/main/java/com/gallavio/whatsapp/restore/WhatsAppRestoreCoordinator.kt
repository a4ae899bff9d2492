/*
 * Runs a chat restore first and uses its result to decide whether a media restore follows. An
 * error state, or an empty media file list, returns the chat result as it is. Otherwise the media
 * result is returned in its place, so the chat restore's own result is dropped. Errors thrown by
 * either step become failed results, and the work is subscribed on the IO scheduler.
 */
package com.gallavio.whatsapp.restore

import com.gallavio.client.source.StorageRecord
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * Restores the chats of a backup, then its media when there is any
 */
class WhatsAppRestoreCoordinator(
    private val whatsAppRestoreChatsRestoreEngine: BackupRestorer,
    private val whatsAppMediaRestoreEngine: MediaRestoreExecutor
) : BackupRestoreSource {


    override fun restoreFromBackup(
        backupToRestore: StorageRecord
    ): Single<WhatsAppRestoreOperationResult> =
        whatsAppRestoreChatsRestoreEngine.restoreBackup(backupToRestore)
            .flatMap { backupRestoreResult ->
                when {
                    // The error check comes first, so a failed chat restore never starts a media
                    // restore, even when file names are listed.
                    backupRestoreResult.restoreResult.state == RestoreResultState.Error ->
                        Single.just(
                            backupRestoreResult.restoreResult
                        )
                    backupRestoreResult.mediaRestoreInfo.fileNames.isEmpty() ->
                        Single.just(
                            backupRestoreResult.restoreResult
                        )
                    else ->
                        whatsAppMediaRestoreEngine.restoreMedia(
                            backupRestoreResult.mediaRestoreInfo
                        )
                }
            }
            .onErrorReturn(RestoreErrorMapper)
            .subscribeOn(Schedulers.io())

    private object RestoreErrorMapper: Function<Throwable, WhatsAppRestoreOperationResult> {

        override fun apply(it: Throwable) =
            WhatsAppRestoreOperationResult.Factory.failed(it)

    }
}
