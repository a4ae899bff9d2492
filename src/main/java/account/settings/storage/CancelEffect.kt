/*
 * Defines the closed set of effects the cancel flow can emit, so a when over CancelEffect can be
 * exhaustive without an else branch.
 */
package account.settings.storage

/**
 * One-shot outputs; only Failed and ConfirmationRequired carry data.
 */
sealed class CancelEffect {

    object Show : CancelEffect()
    object Hide : CancelEffect()
    data class Failed(val error: Throwable) : CancelEffect()
    data class ConfirmationRequired(val message: String) : CancelEffect()
    object Dismissed : CancelEffect()
    object Navigate : CancelEffect()
    object Close : CancelEffect()


}
