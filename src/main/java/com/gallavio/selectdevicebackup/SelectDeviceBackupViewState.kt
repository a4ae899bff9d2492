/*
 * Screen state holding the selected backup mode and the quota as display text. A fresh screen
 * starts on standard with empty text.
 */
package com.gallavio.selectdevicebackup

import java.io.Serializable

data class SelectDeviceBackupViewState(
    val backupMode: BackupMode,
    val accountQuota: String
) {

    enum class BackupMode : Serializable {
        NONE,
        STANDARD,
        CUSTOM
    }

    companion object {

        fun initial() = SelectDeviceBackupViewState(
            backupMode = BackupMode.STANDARD,
            accountQuota = ""
        )
    }
}
