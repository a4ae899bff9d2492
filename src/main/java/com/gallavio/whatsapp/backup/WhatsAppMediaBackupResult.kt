/*
 * Outcome of a media backup: a status plus the archives produced, one entry per zip file. On error
 * the list is empty rather than null, so callers can iterate over it without a check.
 */
package com.gallavio.whatsapp.backup

import com.gallavio.util.LocalFile

data class WhatsAppMediaBackupResult(val operationResult: WhatsAppBackupOperationResult,
                                     val mediaBackupFiles: List<LocalFile>) {

    override fun toString(): String =
            "WhatsAppMediaBackupOperationResult(operationResult=$operationResult, mediaBackupFiles=$mediaBackupFiles)"

    companion object {
        fun createSuccess(newMediaBackupsFullPath: List<LocalFile>) : WhatsAppMediaBackupResult {
            return WhatsAppMediaBackupResult(WhatsAppBackupOperationResult.completed(), newMediaBackupsFullPath)
        }

        fun createError(exception: Throwable) : WhatsAppMediaBackupResult {
            return WhatsAppMediaBackupResult(WhatsAppBackupOperationResult.error(exception), emptyList())
        }
    }
}
