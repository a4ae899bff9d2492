/*
 * Immutable outcome of a chats backup: an operation status plus the backup file, which is present
 * only on success. createEmpty marks that no message database exists. createError keeps the
 * exception and leaves the file null.
 */
package com.gallavio.whatsapp.backup

import com.gallavio.util.LocalFile

data class WhatsAppChatsBackupResult(val operationResult: WhatsAppBackupOperationResult,
                                     val chatsBackupFile: LocalFile?) {

    override fun toString(): String =
            "WhatsAppChatsBackupOperationResult(operationResult=$operationResult, chatsBackupFile=$chatsBackupFile)"

    companion object {

        fun createEmpty() : WhatsAppChatsBackupResult {
            return WhatsAppChatsBackupResult(WhatsAppBackupOperationResult.messagesBackupNotPresent(), null)
        }

        fun createSuccess(newChatsBackupFullPath: LocalFile) : WhatsAppChatsBackupResult {
            return WhatsAppChatsBackupResult(WhatsAppBackupOperationResult.completed(), newChatsBackupFullPath)
        }

        fun createError(exception: Throwable) : WhatsAppChatsBackupResult {
            return WhatsAppChatsBackupResult(WhatsAppBackupOperationResult.error(exception), null)
        }
    }

}
