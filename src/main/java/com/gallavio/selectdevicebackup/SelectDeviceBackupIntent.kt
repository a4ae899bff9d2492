/*
 * User actions reaching the backup-choice view model: opening the screen, leaving it, or picking a
 * mode.
 */
package com.gallavio.selectdevicebackup

import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode

sealed class SelectDeviceBackupIntent {

    object InitializeIntent : SelectDeviceBackupIntent()

    object ExitIntent : SelectDeviceBackupIntent()

    data class SelectBackup(val value: BackupMode) : SelectDeviceBackupIntent()
}
