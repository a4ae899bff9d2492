/*
 * Contract for restoring from a stored backup record, with the outcome delivered asynchronously.
 */
package com.gallavio.whatsapp.restore

import com.gallavio.client.source.StorageRecord
import io.reactivex.Single

interface BackupRestoreSource {

    fun restoreFromBackup(backupToRestore: StorageRecord): Single<WhatsAppRestoreOperationResult>

}
