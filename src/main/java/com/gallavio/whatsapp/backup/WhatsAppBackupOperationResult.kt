/*
 * Pairs a BackupResultState with an optional cause; each factory builds one state, and only
 * error() sets the exception.
 */
package com.gallavio.whatsapp.backup

/**
 * exception stays null for Completed and MessagesBackupNotPresent results built through the
 * factories.
 */
data class WhatsAppBackupOperationResult(val state: BackupResultState, val exception: Throwable? = null) {

    companion object {
        fun completed(): WhatsAppBackupOperationResult {
            return WhatsAppBackupOperationResult(BackupResultState.Completed)
        }

        fun messagesBackupNotPresent(): WhatsAppBackupOperationResult {
            return WhatsAppBackupOperationResult(BackupResultState.MessagesBackupNotPresent)
        }

        fun error(exception: Throwable): WhatsAppBackupOperationResult {
            return WhatsAppBackupOperationResult(BackupResultState.Error, exception)
        }
    }
}
