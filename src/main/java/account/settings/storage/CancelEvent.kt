/*
 * Seven singleton events form a sealed hierarchy, so handlers can match them exhaustively by type.
 */
package account.settings.storage

sealed class CancelEvent {

    object Launch : CancelEvent()
    object Reload : CancelEvent()
    object Update : CancelEvent()
    object Reset : CancelEvent()
    object Finish : CancelEvent()
    object ConfirmCancel : CancelEvent()
    object Load : CancelEvent()

}
