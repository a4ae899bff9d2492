package com.gallavio.android.controller

import com.gallavio.client.customization.Customization
import com.gallavio.client.source.scanner.ImportMode
import app.di.ServiceFactory

class AutoImportController(private val customization: Customization) {

    fun runAutoImport() {
        try {
            val signupController = ServiceFactory.createBackupModeSelectionCustomization(customization)
            if (signupController.isBackupModeSelectionEnabled()) {
                ServiceFactory.createFirstSyncChecker().run {
                    // Both checks block until they have a value; the backup is required only when
                    // this is the first sync and the cloud is empty.
                    val firstSync = isFirstSync().blockingGet()
                    val cloudEmpty = isCloudEmpty().blockingGet()
                    signupController.setBackupRequired(firstSync && cloudEmpty)
                }
            } else if (customization.isAutoImportEnabled()) {
                // Auto import applies only when backup mode selection is off.
                ServiceFactory.createGalleryBackupPersistence(customization).applyImportMode(ImportMode.All)
            }
        } catch (e: Throwable) { }
    }
}
