/*
 * Seven singleton intents form a sealed hierarchy; none carries data, so each one is matched by
 * type alone.
 */
package account.settings.storage

sealed class CancelIntent {

    object ShowSubscriptions : CancelIntent()
    object UpdateData : CancelIntent()
    object CancelCurrentSubscription : CancelIntent()
    object StartCancelCurrentSubscription : CancelIntent()
    object LoadData : CancelIntent()
    object Dismiss : CancelIntent()
    object StartEmptyTrash : CancelIntent()

}
