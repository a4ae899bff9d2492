/*
 * Runs a full WhatsApp backup as one Single on the io scheduler. It checks that the text database
 * exists, fetches the names of earlier backed-up files, backs up media and then chats, and imports
 * the produced files through the local item handler. Last, it deletes backups that have become
 * stale. Every step returns a WhatsAppBackupOperationResult, and a state other than Completed
 * stops the chain and is returned unchanged. An error anywhere in the chain becomes an error
 * result instead of failing the Single.
 */
package com.gallavio.whatsapp.backup

import app.backup.ChatBackupStore
import app.whatsapp.zip.WhatsAppMediaRestorer
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.storage.LocalItem
import com.gallavio.storage.LocalItemHandler
import com.gallavio.util.LocalFile
import com.gallavio.whatsapp.restore.WhatsAppMediaRestoreInfo
import io.reactivex.Single
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import java.io.File

class WhatsAppBackupEngine(
    private val backupStore: ChatBackupStore,
    private val chatsBackupEngine: ChatsBackupEngine,
    private val mediaBackupEngine: MediaBackupEngine,
    private val localItemHandler: LocalItemHandler,
    private val whatsAppOldBackupHandler: WhatsAppMediaRestorer
) : BackupEngine {

    init {
        // Registered at construction so that, before any importFile call, the handler can match a
        // local item to a table record by its name.
        localItemHandler.setLocalItemTupleRetrieval { localItem: LocalItem, tupleTable: Table ->
            MediaMetadataUtils.findItemByName(localItem.name, tupleTable)
        }
    }

    override fun performBackup(forced: Boolean): Single<WhatsAppBackupOperationResult> {
        // Without a text database nothing is backed up; the restore info fetched otherwise lists
        // earlier backups and is used only to pick which ones to delete at the end.
        return backupStore.isTextDatabaseAvailable()
            .flatMap { isDatabaseAvailable ->
                if (isDatabaseAvailable) {
                    whatsAppOldBackupHandler.fetchMediaRestoreInfo()
                        .flatMap { restoreInfo -> internalPerformBackup(restoreInfo, forced) }
                } else {
                    Single.just(WhatsAppBackupOperationResult.messagesBackupNotPresent())
                }
            }
            .onErrorReturn { error -> WhatsAppBackupOperationResult.error(error) }
            .subscribeOn(Schedulers.io())
    }

    private fun internalPerformBackup(
        restoreInfo: WhatsAppMediaRestoreInfo,
        forced: Boolean
    ): Single<WhatsAppBackupOperationResult> {

        // The chats step gets restore info built from the current media files' names, not the
        // restoreInfo parameter.
        return mediaBackupEngine.performMediaBackup()
            .flatMap { mediaBackupResult ->

                when (mediaBackupResult.operationResult.state) {
                    BackupResultState.Error,
                    BackupResultState.MessagesBackupNotPresent -> Single.just(mediaBackupResult.operationResult)
                    else -> {
                        chatsBackupEngine.performChatsBackup(mediaBackupResult.mediaBackupFiles.toRestoreInfo())
                            .flatMap { chatsBackupResult ->
                                when (chatsBackupResult.operationResult.state) {
                                    BackupResultState.Completed -> {

                                        // Filled by the import callbacks and passed to
                                        // deleteStaleBackups once every import has finished.
                                        val tuples = mutableListOf<StorageRecord>()

                                        val files = ArrayList<File>()
                                        // The chats file, when present, is placed ahead of the
                                        // media files.
                                        chatsBackupResult.chatsBackupFile?.let {
                                            files.add(
                                                it
                                            )
                                        }
                                        files.addAll(mediaBackupResult.mediaBackupFiles)

                                        // Each import is Forced when forced is true and Manual
                                        // otherwise. toList waits for every import, so deletion
                                        // runs only after all of them succeed; a failed import
                                        // becomes an error result through performBackup's
                                        // onErrorReturn. With old names a, b, c and current files
                                        // b, c, d, only a is passed as stale.
                                        files
                                            .toObservable()
                                            .flatMapSingle { file ->
                                                return@flatMapSingle localItemHandler.importFile(
                                                    file,
                                                    if (forced) LocalItemHandler.OperationType.Forced else LocalItemHandler.OperationType.Manual
                                                ) { tuple ->
                                                    tuples.add(
                                                        tuple
                                                    )
                                                }
                                            }
                                            .toList()
                                            // A file backed up again unchanged is a twin of its stored record and gives no
                                            // tuple; it is still part of the new backup, so its name is not stale.
                                            .map { whatsAppOldBackupHandler.deleteStaleBackups(tuples, WhatsAppMediaRestoreInfo(restoreInfo.fileNames - files.map { it.name })) }
                                            .map { WhatsAppBackupOperationResult.completed() }
                                    }
                                    else -> {
                                        // A chats Error or MessagesBackupNotPresent result is
                                        // returned without importing anything.
                                        Single.just(chatsBackupResult.operationResult)
                                    }
                                }

                            }
                    }
                }
            }
    }

    private fun List<LocalFile>.toRestoreInfo(): WhatsAppMediaRestoreInfo {

        val mutableFiles = mutableListOf<String>()

        this.forEach {
            mutableFiles.add(it.name)
        }

        // An empty file list maps to WhatsAppMediaRestoreInfo.empty() instead of a restore info
        // over an empty list.
        return if (mutableFiles.isEmpty()) {
            WhatsAppMediaRestoreInfo.empty()
        } else {
            WhatsAppMediaRestoreInfo(mutableFiles)
        }
    }
}
