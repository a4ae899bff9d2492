/*
 * Decides whether the backup mode selection card and the backup prompt should appear, and stores
 * the chosen backup mode and a backup-required flag. Both feature flags come from remote
 * configuration and are read again on every call. If reading one fails, the error is recorded and
 * the local customization value is used instead. The card check joins the flag, the stored mode,
 * the account's used quota and the unprotected-items notifier with short-circuit ands, so the
 * content store lookup runs only when the cheaper checks all pass.
 */
package com.gallavio.client.controller

import com.gallavio.client.account.Quota
import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.configuration.RemoteConfigProvider
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.util.AppLogger
import app.store.Store
import com.google.firebase.crashlytics.FirebaseCrashlytics

class BackupModeSelectionCustomization(
    private val customization: Customization,
    private val store: Store,
    private val remoteConfig: RemoteConfigProvider,
    private val unprotectedItemsNotifier: UnprotectedItemsNotifier
) {
    private fun isUnprotectedItemsPresent(): Boolean {
        val source = Controller.getInstance().contentStore.getSyncSourceById(2048)
        return unprotectedItemsNotifier.hasUnprotectedItems(source)
    }

    /**
     * Any stored value other than NONE counts as selected; when nothing is stored, the default
     * NONE makes this false.
     */
    private fun isBackupModeSelected(): Boolean = getBackupMode() != BackupMode.NONE

    private fun isBackupRequired(): Boolean = store.get(BACKUP_REQUIRED_KEY, Boolean::class.java, false)

    fun setBackupRequired(required: Boolean) {
        store.put(BACKUP_REQUIRED_KEY, required)
    }

    /**
     * Requires both the feature flag and the stored flag, which stays false until
     * setBackupRequired(true) is called.
     */
    fun isBackupPromptNeeded(): Boolean = isBackupModeSelectionEnabled() && isBackupRequired()

    /**
     * Converts the customization percent to a fraction, so 80 becomes 0.8.
     */
    fun quotaThresholdRatio(): Double =
        customization.getQuotaThresholdPercent().toDouble() / BACKUP_STEP_CARD_QUOTA_RATIO_THRESHOLD_DIVISOR

    fun isBackupModeSelectionCardEnabled(): Boolean =
        try {
            remoteConfig.isEnabled(RemoteConfigKey.BackupModeSelectionCardEnabled.key)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AppLogger.error(TAG, { "Failed to read remote configuration for backup mode selection card" }, e)
            customization.isBackupModeSelectionCardEnabled()
        }

    fun isBackupModeSelectionEnabled(): Boolean =
        try {
            remoteConfig.isEnabled(RemoteConfigKey.BackupModeSelectionEnabled.key)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AppLogger.error(TAG, { "Failed to read remote configuration for backup mode selection" }, e)
            customization.isBackupModeSelectionEnabled()
        }

    private fun isQuotaBelowLimit(quota: Quota): Boolean =
        quota.used < customization.getBackupCardQuotaLimitMb() * BACKUP_CARD_BYTES_PER_MB

    fun shouldShowBackupModeCard(accountQuota: Quota): Boolean =
        isBackupModeSelectionCardEnabled() &&
            !isBackupModeSelected() &&
            isQuotaBelowLimit(accountQuota) &&
            isUnprotectedItemsPresent()

    fun setBackupMode(value: BackupMode) {
        store.put(BACKUP_MODE_KEY, value)
    }

    fun getBackupMode(): BackupMode =
        store.get(BACKUP_MODE_KEY, BackupMode::class.java, BackupMode.NONE)

    companion object {
        private const val BACKUP_REQUIRED_KEY = "STORE_KEY_BACKUP_REQUIRED"
        private const val BACKUP_MODE_KEY = "STORE_KEY_BACKUP_MODE_SELECTED"
        private const val TAG = "BackupModeSelectionCustomization"
        private const val BACKUP_STEP_CARD_QUOTA_RATIO_THRESHOLD_DIVISOR = 100.0
        private const val BACKUP_CARD_BYTES_PER_MB = 1024L * 1024L
    }
}
