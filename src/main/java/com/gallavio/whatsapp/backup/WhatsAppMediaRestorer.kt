/*
 * Builds the chats backup. It first asks the store whether the text database exists. If it does,
 * the database files are zipped together with the given media restore info. If not, it returns an
 * empty result. Errors become an error result, and the work runs on the IO scheduler.
 */
package com.gallavio.whatsapp.backup

import app.backup.ChatBackupStore
import app.whatsapp.zip.WhatsAppZipHandler
import com.gallavio.whatsapp.restore.WhatsAppMediaRestoreInfo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class WhatsAppMediaRestorer(private val backupStore: ChatBackupStore,
                                     private val zipHandler: WhatsAppZipHandler
) : ChatsBackupEngine {

    override fun performChatsBackup(whatsAppMediaRestoreInfo: WhatsAppMediaRestoreInfo): Single<WhatsAppChatsBackupResult> {
        return backupStore.isTextDatabaseAvailable()
                .flatMap { isAvailable ->
                    if (isAvailable) {
                        backupStore.getTextDatabaseFiles()
                                .map {
                                    // The zip handler's return value becomes the success result's
                                    // backup file.
                                    zipHandler.zipChatsBackup(it, whatsAppMediaRestoreInfo)
                                }.map { WhatsAppChatsBackupResult.createSuccess(it) }
                    } else {
                        Single.just(WhatsAppChatsBackupResult.createEmpty())
                    }
                }.onErrorReturn { WhatsAppChatsBackupResult.createError(it) }
                .subscribeOn(Schedulers.io())
    }

}
