/*
 * Contract for restoring a backup record, producing a restore result and media info.
 */
package com.gallavio.whatsapp.restore

import com.gallavio.client.source.StorageRecord
import io.reactivex.Single

interface BackupRestorer {
    fun restoreBackup(backupToRestore: StorageRecord): Single<RestoreOperationResult>
}
