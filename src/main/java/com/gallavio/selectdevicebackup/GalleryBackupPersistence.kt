package com.gallavio.selectdevicebackup

import app.db.SourceContext
import com.gallavio.client.account.Quota
import com.gallavio.client.controller.BackupModeSelectionCustomization
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.scanner.ImportMode
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.uploadall.ImportScheduler
import io.reactivex.disposables.Disposable

class GalleryBackupPersistence(
    private val backupModeSelectionCustomization: BackupModeSelectionCustomization,
    private val gallery: SourceContext,
    private val importer: ImportScheduler
) : SelectDeviceBackupPersistence {

    /**
     * The chosen mode is recorded, backupRequired cleared and the first scan scheduled only once
     * the import mode is applied.
     */
    override fun save(backupMode: BackupMode, quota: Quota?) {
        val importMode: ImportMode =
            when (backupMode) {
                BackupMode.STANDARD -> {
                    // A standard backup needs the quota to size the import, so this throws
                    // IllegalArgumentException before anything is applied.
                    requireNotNull(quota) { "Cannot accept standard backup mode with null accountQuota" }
                    if (quota.isUnlimited) {
                        ImportMode.All
                    } else {
                        ImportMode.Smart(availableSpace(quota))
                    }
                }
                BackupMode.NONE     -> ImportMode.None
                // Custom selection imports nothing automatically here.
                BackupMode.CUSTOM   -> ImportMode.None
            }
        applyImportMode(importMode)
        backupModeSelectionCustomization.setBackupRequired(false)
        backupModeSelectionCustomization.setBackupMode(backupMode)
        startScan()
    }

    fun applyImportMode(importMode: ImportMode) {
        gallery.config.apply {
            setImportMode(importMode)
            save()
        }
        // The same choice turns the automatic backup of the photos taken from now on on or off.
        Controller.getInstance().configuration.setAutomaticImportItems(!importMode.isImportNone())
    }

    // Share of the quota allowed for backup, minus the space already in use
    private fun availableSpace(quota: Quota) = (quota.quota * backupModeSelectionCustomization.quotaThresholdRatio()).toLong() - quota.used - quota.softDeleted

    /**
     * The returned Disposable is discarded by save, so the scheduled scan is never cancelled from
     * here.
     */
    private fun startScan(): Disposable = importer.scheduleFirstScan()
}
