/*
 * Contract for the media backup step, which WhatsAppBackupEngine runs first.
 */
package com.gallavio.whatsapp.backup

import io.reactivex.Single

interface MediaBackupEngine {
    fun performMediaBackup(): Single<WhatsAppMediaBackupResult>
}
