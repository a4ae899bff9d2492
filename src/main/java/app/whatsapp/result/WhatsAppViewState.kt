/*
 * Holds one immutable snapshot of backup progress, restore progress and WhatsApp database
 * availability. Each companion factory starts from idleState and sets only the fields of its own
 * event, so every state describes one event and clears all others. For example, backupFailed
 * emitted after runningState has isBackupRunning false.
 */
package app.whatsapp.result

data class WhatsAppViewState(val isBackupRunning: Boolean,
                             val isBackupCompletedWithSuccess: Boolean,
                             val isBackupCompletedWithError: Boolean,
                             val backupException: Throwable?,
                             val isRestoreRunning: Boolean,
                             val isRestoreCompletedWithSuccess: Boolean,
                             val isRestoreCompletedWithError: Boolean,
                             val restoreException: Throwable?,
                             val isWhatsAppAvailable: Boolean,
                             val databaseLastModificationDate: Long?
) {

    /**
     * A new state replaces the old one whole rather than being merged into it, so what a factory
     * returns is exactly what the view sees.
     */
    companion object {
        fun runningState(): WhatsAppViewState =
            idleState().copy(isBackupRunning = true)

        fun backupFailed(ex: Throwable): WhatsAppViewState =
            idleState().copy(isBackupCompletedWithError = true, backupException = ex)

        fun successState(): WhatsAppViewState =
            idleState().copy(isBackupCompletedWithSuccess = true)

        /**
         * Unlike backupFailed, this state carries no exception and marks the database unavailable,
         * so isBackupCompletedWithError can be true while backupException is null.
         */
        fun errorState(): WhatsAppViewState =
            idleState().copy(isBackupCompletedWithError = true, isWhatsAppAvailable = false)

        fun restoreRunningState(): WhatsAppViewState =
            idleState().copy(isRestoreRunning = true)

        fun restoreFailed(ex: Throwable): WhatsAppViewState =
            idleState().copy(isRestoreCompletedWithError = true, restoreException = ex)

        fun restoreSuccessState(): WhatsAppViewState =
            idleState().copy(isRestoreCompletedWithSuccess = true)

        /**
         * All ten fields are overridden, so the result equals idleState() whatever currentState
         * holds, with availability set back to true and the date cleared.
         */
        fun reset(currentState: WhatsAppViewState): WhatsAppViewState =
            currentState.copy(isBackupRunning = false,
                isBackupCompletedWithError = false,
                isBackupCompletedWithSuccess = false,
                isRestoreRunning = false,
                isRestoreCompletedWithError = false,
                isRestoreCompletedWithSuccess = false,
                backupException = null,
                restoreException = null,
                isWhatsAppAvailable = true,
                databaseLastModificationDate = null)

        /**
         * This is the baseline for every factory: nothing is running or finished, there are no
         * exceptions, WhatsApp counts as available and no date is known.
         */
        fun idleState(): WhatsAppViewState =
            WhatsAppViewState(
                isBackupRunning = false,
                isBackupCompletedWithError = false,
                isBackupCompletedWithSuccess = false,
                backupException = null,
                isRestoreRunning = false,
                isRestoreCompletedWithError = false,
                isRestoreCompletedWithSuccess = false,
                restoreException = null,
                isWhatsAppAvailable = true,
                databaseLastModificationDate = null
            )
    }
}
