/*
 * Contract for restoring media described by restore info, with the outcome delivered
 * asynchronously.
 */
package com.gallavio.whatsapp.restore

import io.reactivex.Single

interface MediaRestoreExecutor {

    fun restoreMedia(mediaRestoreInfo: WhatsAppMediaRestoreInfo): Single<WhatsAppRestoreOperationResult>

}
