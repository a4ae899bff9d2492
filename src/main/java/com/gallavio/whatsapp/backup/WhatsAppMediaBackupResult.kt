package com.gallavio.whatsapp.backup

import com.gallavio.util.FileWrapper

data class WhatsAppMediaBackupResult(val operationResult: BackupOperationResult,
                                     val mediaBackupFiles: List<FileWrapper>) {

    override fun toString(): String =
            "WhatsAppMediaBackupOperationResult(operationResult=$operationResult, mediaBackupFiles=$mediaBackupFiles)"

    companion object {
        /**
         * The list is empty when no media file was recent enough.
         */
        fun createSuccess(newMediaBackupsFullPath: List<FileWrapper>) : WhatsAppMediaBackupResult {
            return WhatsAppMediaBackupResult(BackupOperationResult.createSuccess(), newMediaBackupsFullPath)
        }

        /**
         * Files written before the failure are not listed in an error result.
         */
        fun createError(exception: Throwable) : WhatsAppMediaBackupResult {
            return WhatsAppMediaBackupResult(BackupOperationResult.createError(exception), emptyList())
        }
    }
}
