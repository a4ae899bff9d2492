package com.gallavio.whatsapp.backup

import com.gallavio.util.FileWrapper

/**
 * chatsBackupFile is non-null only for a success; empty and error results carry null.
 */
data class WhatsAppChatsBackupResult(val operationResult: BackupOperationResult,
                                     val chatsBackupFile: FileWrapper?) {

    override fun toString(): String =
            "WhatsAppChatsBackupOperationResult(operationResult=$operationResult, chatsBackupFile=$chatsBackupFile)"

    companion object {

        /**
         * Used when no text database is available, so there was nothing to back up.
         */
        fun createEmpty() : WhatsAppChatsBackupResult {
            return WhatsAppChatsBackupResult(BackupOperationResult.createEmpty(), null)
        }

        fun createSuccess(newChatsBackupFullPath: FileWrapper) : WhatsAppChatsBackupResult {
            return WhatsAppChatsBackupResult(BackupOperationResult.createSuccess(), newChatsBackupFullPath)
        }

        /**
         * The exception is kept inside the result instead of being thrown downstream.
         */
        fun createError(exception: Throwable) : WhatsAppChatsBackupResult {
            return WhatsAppChatsBackupResult(BackupOperationResult.createError(exception), null)
        }
    }

}
