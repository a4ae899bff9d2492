/*
 * Turns a TransferState into a TransferViewState for display. The status picks which view-state
 * variant is built, and its texts are filled in through the MessageResolver. Subclasses supply
 * transferTag, which is passed with every text key, so the same mapping can produce different
 * wording for each subclass. Item name, size, media type and thumbnail are copied from the
 * optional itemInfo. The item count becomes a details line through one of two private helpers.
 * toViewState is the only public entry point.
 */
package com.gallavio.client.ui.transfer

import com.gallavio.transfer.TransferViewState
import app.messages.MessageResolver
import com.gallavio.transfer.TransferItemInfo
import com.gallavio.transfer.TransferState
import com.gallavio.transfer.TransferStatus

abstract class TransferStateMapper(private val localization: MessageResolver) {

    /**
     * This tag is the second argument of every lookupKey call below, so it chooses which localized
     * variant of each text is returned.
     */
    protected abstract val transferTag: String

    /**
     * The texts are getters, not stored values, so each access looks the string up again. A
     * toViewState call therefore always uses the resolver's current strings, and every call pays
     * for the lookup.
     */
    private val titleTermsAndConditions: String get() = localization.lookupKey("transferview_title_terms_and_condition", transferTag)

    private val subtitleTermsAndConditions: String get() = localization.lookupKey("transferview_subtitle_terms_and_condition", transferTag)

    private val titleEmailNotSet: String get() = localization.lookupKey("transferview_title_email_not_set", transferTag)

    private val subtitleEmailNotSet: String get() = localization.lookupKey("transferview_subtitle_email_not_set", transferTag)

    private val titleFailed: String get() = localization.lookupKey("transferview_title_failed", transferTag)

    private val subtitleFailed: String get() =localization.lookupKey("transferview_subtitle_failed", transferTag)

    private val titleRunning: String get() = localization.lookupKey("transferview_title_running", transferTag)

    private val titleValidating: String get() = localization.lookupKey("transferview_title_validating", transferTag)

    private val titlePending: String get() = localization.lookupKey("transferview_title_pending", transferTag)

    private val titleNoConnection: String get() = localization.lookupKey("transferview_title_noconnection", transferTag)

    private val subtitleNoConnection: String get() = localization.lookupKey("transferview_subtitle_noconnection", transferTag)

    private val titleRoaming: String get() = localization.lookupKey("transferview_title_roaming", transferTag)

    private val subtitleRoaming: String get() = localization.lookupKey("transferview_subtitle_roaming", transferTag)

    private val titleNeedWifi: String get() = localization.lookupKey("transferview_title_needwifi", transferTag)

    private val subtitleNeedWifi: String get() = localization.lookupKey("transferview_subtitle_needwifi", transferTag)

    private val titleNeedStorage: String get() = localization.lookupKey("transferview_title_needstorage", transferTag)

    private val subtitleNeedStorage: String get() = localization.lookupKey("transferview_subtitle_needstorage", transferTag)

    /**
     * This subtitle has no matching title. The NeedStorageNoUpgrade case pairs it with the
     * NeedStorage title instead.
     */
    private val subtitleNeedStorageNoUpgrade: String get() = localization.lookupKey("transferview_subtitle_needstorage_noupgrade", transferTag)

    private val titlePaused: String get() = localization.lookupKey("transferview_title_paused", transferTag)

    private val subtitlePaused: String get() = localization.lookupKey("transferview_subtitle_paused", transferTag)

    private val titleAutoPaused: String get() = localization.lookupKey("transferview_title_autopaused", transferTag)

    private val subtitleAutoPaused: String get() = localization.lookupKey("transferview_subtitle_autopaused", transferTag)

    /**
     * Each status listed here maps to the view-state variant of the same name. When itemInfo is
     * null, all four item fields come out null. When itemsCount is null, details is null.
     */
    fun toViewState(state: TransferState<@JvmWildcard TransferItemInfo>): TransferViewState {
        return when (state.status) {
            // Idle carries no texts or item data.
            TransferStatus.Idle -> TransferViewState.Idle
            // Pending, Running and Validating have only a main message, with no subMessage. Their
            // details line comes from detailsText.
            TransferStatus.Pending ->
                TransferViewState.Pending(
                    mainMessage = titlePending,
                    details = detailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            // Running is the only variant that also carries the transfer progress.
            TransferStatus.Running ->
                TransferViewState.Running(
                    mainMessage = titleRunning,
                    details = detailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    progress = state.progress,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.Validating ->
                TransferViewState.Validating(
                    mainMessage = titleValidating,
                    details = detailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            // From here on, every variant has both a title and a subtitle, and its details line
            // comes from noConnectionDetailsText rather than detailsText.
            TransferStatus.Failed ->
                TransferViewState.Failed(
                    mainMessage = titleFailed,
                    subMessage = subtitleFailed,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.TermsAndConditionsNotAccepted ->
                TransferViewState.TermsAndConditionsNotAccepted(
                    mainMessage = titleTermsAndConditions,
                    subMessage = subtitleTermsAndConditions,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.MandatoryEmailNotSet ->
                TransferViewState.MandatoryEmailNotSet(
                    mainMessage = titleEmailNotSet,
                    subMessage = subtitleEmailNotSet,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.NoConnection ->
                TransferViewState.NoConnection(
                    mainMessage = titleNoConnection,
                    subMessage = subtitleNoConnection,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.Roaming ->
                TransferViewState.Roaming(
                    mainMessage = titleRoaming,
                    subMessage = subtitleRoaming,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.NeedWifi ->
                TransferViewState.NeedWifi(
                    mainMessage = titleNeedWifi,
                    subMessage = subtitleNeedWifi,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.NeedStorage ->
                TransferViewState.NeedStorage(
                    mainMessage = titleNeedStorage,
                    subMessage = subtitleNeedStorage,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            // This case shares the NeedStorage title but uses the no-upgrade subtitle, so only the
            // second line tells the two storage cases apart.
            TransferStatus.NeedStorageNoUpgrade ->
                TransferViewState.NeedStorageNoUpgrade(
                    mainMessage = titleNeedStorage,
                    subMessage = subtitleNeedStorageNoUpgrade,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.Paused ->
                TransferViewState.Paused(
                    mainMessage = titlePaused,
                    subMessage = subtitlePaused,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            TransferStatus.AutoPaused ->
                TransferViewState.AutoPaused(
                    mainMessage = titleAutoPaused,
                    subMessage = subtitleAutoPaused,
                    details = noConnectionDetailsText(state.itemsCount),
                    itemName = state.itemInfo?.name,
                    itemSize = state.itemInfo?.size,
                    mediaType = state.itemInfo?.mediaType,
                    thumbnail = state.itemInfo?.thumbnailPath,
                )
            else ->
                throw IllegalArgumentException("Cannot create view state for: $state")
        }
    }

    /**
     * A null count gives null details and skips the lookup. Otherwise the count picks a variant of
     * "transferview_details"; for example, 3 calls getMessageForVariant("transferview_details",
     * 3).
     */
    private fun detailsText(numPending: Int?): String? {
        return numPending?.let { localization.getMessageForVariant("transferview_details", it) }
    }

    /**
     * This works the same way as detailsText, but with the "transferview_details_noconnection"
     * key. It is used by every status from Failed onward.
     */
    private fun noConnectionDetailsText(numPending: Int?): String? {
        return numPending?.let { localization.getMessageForVariant("transferview_details_noconnection", it) }
    }

    companion object
}
