/*
 * Outcome of a backup step; any state but Completed stops WhatsAppBackupEngine before its next
 * step.
 */
package com.gallavio.whatsapp.backup

enum class BackupResultState {
    Completed, Error, MessagesBackupNotPresent;
}
