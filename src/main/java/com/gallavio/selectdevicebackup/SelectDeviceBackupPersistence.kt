/*
 * Contract for recording the chosen backup mode, along with the quota if one has loaded.
 */
package com.gallavio.selectdevicebackup

import com.gallavio.client.account.Quota
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode

interface SelectDeviceBackupPersistence {

    fun save(backupMode: BackupMode, quota: Quota?)

}
