package account.settings.storage

/**
 * One-shot outputs; only Error and CancelSubscriptionConfirmation carry data.
 */
sealed class CancelEffect {

    object Show : CancelEffect()
    object Hide : CancelEffect()
    data class Error(val throwable: Throwable) : CancelEffect()
    data class CancelSubscriptionConfirmation(val message: String) : CancelEffect()
    object Dismissed : CancelEffect()
    object Navigate : CancelEffect()
    object Close : CancelEffect()


}
