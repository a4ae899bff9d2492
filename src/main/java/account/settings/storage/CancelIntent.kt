package account.settings.storage

/**
 * Objects without payload, so equality is identity and each intent is a singleton.
 */
sealed class CancelIntent {

    object Open : CancelIntent()
    object Refresh : CancelIntent()
    object Confirm : CancelIntent()
    object Start : CancelIntent()
    object Submit : CancelIntent()
    object Dismiss : CancelIntent()
    object Stop : CancelIntent()

}
