/*
 * Contract for starting one backup run and reporting its outcome as a
 * WhatsAppBackupOperationResult.
 */
package com.gallavio.whatsapp.backup

import io.reactivex.Single

interface BackupEngine {

    fun performBackup(forced: Boolean): Single<WhatsAppBackupOperationResult>
}
