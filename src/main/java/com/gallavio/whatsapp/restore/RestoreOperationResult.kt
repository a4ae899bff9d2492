/*
 * Pairs a restore status with the media info needed for a later media restore. The media info
 * defaults to an empty list, which is what error results get. Success results carry the info that
 * was scanned from the backup.
 */
package com.gallavio.whatsapp.restore

data class RestoreOperationResult(val restoreResult: WhatsAppRestoreOperationResult,
                                  val mediaRestoreInfo: WhatsAppMediaRestoreInfo = WhatsAppMediaRestoreInfo.empty()) {

    override fun toString(): String =
            "WhatsAppChatsRestoreOperationResult(restoreResult=$restoreResult, mediaRestoreInfo=$mediaRestoreInfo)"

    companion object {

        fun createSuccess(mediaRestoreInfo: WhatsAppMediaRestoreInfo) : RestoreOperationResult {
            return RestoreOperationResult(WhatsAppRestoreOperationResult.completed(), mediaRestoreInfo)
        }

        fun createError(exception: Throwable) : RestoreOperationResult {
            return RestoreOperationResult(WhatsAppRestoreOperationResult(RestoreResultState.Error, exception))
        }
    }

}
