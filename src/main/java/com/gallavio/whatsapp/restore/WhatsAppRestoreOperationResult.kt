/*
 * Outcome of a restore step. Factory builds either a completed result with no exception or an
 * error result that carries the throwable that caused it.
 */
package com.gallavio.whatsapp.restore

data class WhatsAppRestoreOperationResult(
    val state: RestoreResultState,
    val exception: Throwable? = null
) {
    companion object Factory {
        fun completed() = WhatsAppRestoreOperationResult(
            state = RestoreResultState.Completed
        )

        fun failed(exception: Throwable) = WhatsAppRestoreOperationResult(
            state = RestoreResultState.Error,
            exception = exception
        )
    }
}
