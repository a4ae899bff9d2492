/*
 * Builds one stream of view models for a transfer screen by merging five sources (view intents,
 * the current item's info, a computed status, progress and the pending item count). Each merged
 * value goes through the item requester and is folded by applyIntent into a TransferState,
 * starting from an idle state, and each state is turned into a view model by the supplied
 * converter. The status is computed from fourteen input streams joined with combineLatest and
 * resolved by computeStatus in a fixed order of priority. Most inputs drop repeated values, so
 * downstream combinations fire only on real changes.
 */
package com.gallavio.transfer

import com.gallavio.battery.BatteryLevelControllerI
import com.gallavio.network.NetworkConstraint
import com.gallavio.network.NetworkStatus
import com.gallavio.network.RoamingConstraint
import com.gallavio.util.AppLogger
import com.gallavio.util.ArrayFunctions
import com.gallavio.util.Progress
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit

abstract class TransferViewModel<
        TRANSFER_ITEM : TransferItem,
        VIEW_ITEM : ItemInfo,
        VIEW_MODEL : TransferMarker>(
    private val itemInfoFactory : ValueProvider<TRANSFER_ITEM>,
    private val transferItemInfoFactory: ItemMapper<TRANSFER_ITEM, VIEW_ITEM>,
    private val transferEvents: Observable<TransferEvent<TRANSFER_ITEM>>,
    private val transferPendingInfo: Observable<TransferPendingInfo<TRANSFER_ITEM>>,
    private val networkStatus: Observable<NetworkStatus>,
    private val networkConstraint: Observable<NetworkConstraint>,
    private val roamingConstraint: Observable<RoamingConstraint>,
    private val transferControlStatus: Observable<TransferControlStatus>,
    private val credentialsCheckPending: Observable<Boolean>,
    private val batteryStatus: Observable<BatteryLevelControllerI.BatteryStatus>,
    private val forcedStatus: Observable<Boolean>,
    private val isSubscriptionEnabled: () -> Boolean,
    private val viewModelOutputConverter: (TransferState<VIEW_ITEM>) -> VIEW_MODEL,
    private val viewIntents: Observable<TransferViewIntent>?,
    private val transferActionProcessor: ItemRequester
) : ObservableProvider<VIEW_MODEL> {

    /**
     * Each read of this property builds a new pipeline from fresh source streams. Work moves to
     * the io scheduler before the requester runs, and scan keeps one running state, so every
     * emission reflects all updates seen so far. The final distinctUntilChanged stops a view model
     * equal to the previous one from being emitted again.
     */
    override val observable: Observable<VIEW_MODEL> get() =
        Observable.merge(buildSources())
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .flatMap(transferActionProcessor::request)
            .scan(TransferState.idle<VIEW_ITEM>(), ::applyIntent)
            .map(viewModelOutputConverter)
            .distinctUntilChanged()

    /**
     * This flag and the three like it below start with false, so the status combination does not
     * have to wait for the first pending info before it can emit.
     */
    private fun observeTermsFlag(): Observable<Boolean> =
        transferPendingInfo.map { it.hasTermsAndConditionNotAcceptedItems }.startWith(false).distinctUntilChanged()

    private fun observeFailedFlag(): Observable<Boolean> =
        transferPendingInfo.map { it.hasFailedItems }.startWith(false).distinctUntilChanged()

    private fun observeBlockedFlag(): Observable<Boolean> =
        transferPendingInfo.map { it.hasBlockedItems }.startWith(false).distinctUntilChanged()

    private fun observeMandatoryEmailFlag(): Observable<Boolean> =
        transferPendingInfo.map { it.hasMandatoryEmailNotSetItems }.startWith(false).distinctUntilChanged()


    /**
     * The order of this list does not matter to merge. Only Progress, ItemInfo, Int and
     * TransferStatus values change the state in applyIntent, and any other value coming out of the
     * requester leaves the state unchanged.
     */
    private fun buildSources(): List<Observable<*>> = listOf(
        observeIntents(),
        observeItemInfos(),
        observeStatus(),
        observeProgressInfo(),
        observePendingItemCount()
    )

    /**
     * When no intent stream is given, an empty stream completes at once and does not stop merge
     * from emitting the other sources.
     */
    private fun observeIntents(): Observable<TransferViewIntent> =
        viewIntents ?: Observable.empty()

    /**
     * The non-null assertion relies on the filter just above, which drops progress events that
     * have no progress value.
     */
    private fun observeProgressInfo(): Observable<Progress> =
        transferEvents
            .filter { it.eventType == TransferEvent.Type.PROGRESS }
            .filter { it.progress != null }
            .map { it.progress!! }
            .distinctUntilChanged()

    /**
     * This is the only Int source, so applyIntent can treat any Int as the pending count.
     */
    private fun observePendingItemCount(): Observable<Int> =
        transferPendingInfo.map { it.itemsCount }.distinctUntilChanged()
        
    /**
     * The running item wins whenever it differs from itemInfoFactory.value, which is the starting
     * value of both inputs. After an END event the running stream returns to that value, so the
     * first pending item is shown instead. flatMap does not cancel earlier mappings, so a mapped
     * result for an older item can still arrive after a newer one.
     */
    private fun observeItemInfos(): Observable<VIEW_ITEM> =
        Observable.combineLatest(
            observePendingItem(),
            observeRunningItem(),
            BiFunction { pending, running ->
                if (itemInfoFactory.value != running) running else pending
            })
            .distinctUntilChanged()
            .flatMap { transferItemInfoFactory.map(it) }

    /**
     * The fourteen streams are matched to the lambda parameters by position, so their order must
     * stay in step with the parameter list. For example, observeCurrentItemChanges feeds
     * `pending`. combineLatest emits nothing until every stream, including those with no starting
     * value, has emitted at least once.
     */
    private fun observeStatus(): Observable<TransferStatus> =
        Observable.combineLatest(
            ArrayFunctions.fromFunction14 {
                    pending: Boolean,
                    running: Boolean,
                    validating: Boolean,

                    networkStatus: NetworkStatus,
                    networkConstraint: NetworkConstraint,
                    roamingConstraint: RoamingConstraint,

                    hasFailedItems: Boolean,
                    hasBlockedItems: Boolean,
                    hasTermsAndConditionNotAcceptedItems: Boolean,
                    hasMandatoryEmailNotSetItems: Boolean,

                    isPaused: Boolean,
                    credentialsCheckPending: Boolean,
                    isAutoPaused: Boolean,
                    isForced: Boolean ->
                computeStatus(
                    pending = pending,
                    running = running,
                    validating = validating,

                    networkStatus = networkStatus,
                    networkConstraint = networkConstraint,
                    roamingConstraint = roamingConstraint,

                    hasFailedItems = hasFailedItems,
                    hasBlockedItems = hasBlockedItems,
                    hasTermsAndConditionNotAcceptedItems = hasTermsAndConditionNotAcceptedItems,
                    hasMandatoryEmailNotSetItems = hasMandatoryEmailNotSetItems,

                    isPaused = isPaused,
                    credentialsCheckPending = credentialsCheckPending,
                    isAutoPaused = isAutoPaused,
                    isForced = isForced
                )
            },
            Flowable.bufferSize(),

            observeCurrentItemChanges(),
            observeRunning(),
            observeValidating(),

            observeNetworkStatus(),
            observeNetworkConstraint(),
            observeRoamingConstraint(),

            observeFailedFlag(),
            observeBlockedFlag(),
            observeTermsFlag(),
            observeMandatoryEmailFlag(),

            observePaused(),
            observeCredentialsPending(),
            observeBatteryLow(),
            observeForced()
        )
            .distinctUntilChanged()
            .debounce { status ->
                if (status == TransferStatus.Failed) {
                    // A Failed status is held for five seconds and dropped if any other status
                    // arrives in that time. For example, Failed followed two seconds later by
                    // Running never shows Failed. Any other status passes at once, because an
                    // empty timer completes straight away.
                    Observable.timer(5, TimeUnit.SECONDS)
                } else {
                    Observable.empty()
                }
            }

    /**
     * Gives true when the first pending item exists and differs from the starting item value. This
     * stream has no starting value, so the status waits for the first pending info.
     */
    private fun observeCurrentItemChanges(): Observable<Boolean> =
        transferPendingInfo
            .map { isNewItem(it.firstItemInfo) }
            .distinctUntilChanged()

    private fun isNewItem(item: TRANSFER_ITEM?) =
        item != null && item != itemInfoFactory.value

    /**
     * A change from running to not running is held for one second. If START or PROGRESS arrives
     * within that second, the false value is dropped, so a short END between two items does not
     * make the status flicker.
     */
    private fun observeRunning(): Observable<Boolean> =
        transferEvents
            .scan(false, ::updateRunning)
            .distinctUntilChanged()
            .debounce { running ->
                if (!running) {
                    Observable.timer(1, TimeUnit.SECONDS)
                } else {
                    Observable.empty()
                }
            }
            .startWith(false)
            .distinctUntilChanged()

    /**
     * Only the LOW battery level counts, and this value feeds `isAutoPaused` in computeStatus.
     */
    private fun observeBatteryLow(): Observable<Boolean> =
        batteryStatus
            .map { status -> BatteryLevelControllerI.BatteryStatus.LOW == status }
            .distinctUntilChanged()

    private fun observeCredentialsPending(): Observable<Boolean> =
        credentialsCheckPending.distinctUntilChanged()

    private fun observeForced(): Observable<Boolean> =
        forcedStatus.map { it }.distinctUntilChanged()

    private fun observePaused(): Observable<Boolean> =
        transferControlStatus
            .map { it == TransferControlStatus.Paused }
            .distinctUntilChanged()

    /**
     * Unlike the running flag, this becomes false again on any event that is not VALIDATING,
     * including PROGRESS.
     */
    private fun observeValidating(): Observable<Boolean> =
        transferEvents
            .map { it.eventType == TransferEvent.Type.VALIDATING }
            .startWith(false)
            .distinctUntilChanged()

    /**
     * START, PROGRESS and VALIDATING mean running and END means stopped. Any other event type
     * keeps the previous value.
     */
    private fun updateRunning(running: Boolean, event: TransferEvent<TRANSFER_ITEM>) : Boolean {
        if (event.eventType == TransferEvent.Type.START ||
            event.eventType == TransferEvent.Type.PROGRESS ||
            event.eventType == TransferEvent.Type.VALIDATING) {
            return true
        }

        if (event.eventType == TransferEvent.Type.END) {
            return false
        }

        return running
    }

    private fun observeNetworkConstraint(): Observable<NetworkConstraint> =
        networkConstraint.distinctUntilChanged()

    private fun observeNetworkStatus(): Observable<NetworkStatus> =
        networkStatus.distinctUntilChanged()

    private fun observeRoamingConstraint(): Observable<RoamingConstraint> =
        roamingConstraint.distinctUntilChanged()

    /**
     * The order of the checks is the priority. A pending credentials check comes first, then items
     * that need user action, then the case with nothing pending, then no connection, then an
     * active transfer, and last the reasons a pending transfer is not running.
     */
    private fun computeStatus(
        pending: Boolean,
        running : Boolean,
        validating: Boolean,

        networkStatus: NetworkStatus,
        networkConstraint: NetworkConstraint,
        roamingConstraint: RoamingConstraint,

        hasFailedItems : Boolean,
        hasBlockedItems: Boolean,
        hasTermsAndConditionNotAcceptedItems: Boolean,
        hasMandatoryEmailNotSetItems: Boolean,

        isPaused: Boolean,
        credentialsCheckPending: Boolean,
        isAutoPaused: Boolean,
        isForced: Boolean
    ): TransferStatus {

        AppLogger.debug("TransferViewModel") {
            "\npending: $pending \n" +
            "running: $running \n" +
            "validating: $validating \n" +
            "networkStatus: $networkStatus\n" +
            "networkConstraint: $networkConstraint\n" +
            "roamingConstraint: $roamingConstraint\n" +
            "hasFailedItems: $hasFailedItems\n" +
            "hasBlockedItems: $hasBlockedItems\n" +
            "hasTermsAndConditionNotAcceptedItems: $hasTermsAndConditionNotAcceptedItems\n" +
            "hasMandatoryEmailNotSetItems: $hasMandatoryEmailNotSetItems\n" +
            "isPaused: $isPaused\n" +
            "credentialsCheckPending: $credentialsCheckPending\n" +
            "isAutoPaused: $isAutoPaused\n" +
            "isForced: $isForced"
        }


        // While credentials are being checked, every other input is ignored.
        if (credentialsCheckPending) {
            return if (pending) TransferStatus.Failed else TransferStatus.Idle
        }

        // if there are items which need user action these messages must be shown regardless of the network state
        if (hasTermsAndConditionNotAcceptedItems) {
            return TransferStatus.TermsAndConditionsNotAccepted
        }
        if (hasMandatoryEmailNotSetItems) {
            return TransferStatus.MandatoryEmailNotSet
        }

        // With nothing pending, only failed items matter. For example, if nothing is pending and
        // there are failed items, the result is Failed.
        return if (!pending) {
            if (!hasFailedItems) TransferStatus.Idle else TransferStatus.Failed
        } else if (networkStatus == NetworkStatus.DISCONNECTED) {
            if (isPaused) TransferStatus.Paused else TransferStatus.NoConnection
        } else if (running) {
            // While the transfer runs, a user pause outranks an automatic pause, and both outrank
            // validating.
            if (isPaused) {
                TransferStatus.Paused
            } else if (shouldAutoPause(isAutoPaused, isForced)) {
                TransferStatus.AutoPaused
            } else if (validating) {
                TransferStatus.Validating
            } else {
                TransferStatus.Running
            }
        } else {
            // This check comes before the roaming check. With WIFI_ONLY and CONNECTED_ROAMING, the
            // result is NeedWifi rather than Roaming.
            if ((networkConstraint == NetworkConstraint.WIFI_ONLY || networkConstraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) &&
                (networkStatus == NetworkStatus.CONNECTED_3G || networkStatus == NetworkStatus.CONNECTED_ROAMING)) {
                if (isPaused) {
                    return TransferStatus.Paused
                } else if (shouldAutoPause(isAutoPaused, isForced)) {
                    return TransferStatus.AutoPaused
                } else {
                    return TransferStatus.NeedWifi
                }
            }

            if (roamingConstraint == RoamingConstraint.OFF && networkStatus == NetworkStatus.CONNECTED_ROAMING) {
                return if (isPaused) TransferStatus.Paused else TransferStatus.Roaming
            }

            // The subscription check is called again each time the status is computed. Blocked
            // items outrank both the user pause and the automatic pause on this branch.
            if (hasBlockedItems) {
                return if (isSubscriptionEnabled.invoke()) {
                    TransferStatus.NeedStorage
                } else {
                    TransferStatus.NeedStorageNoUpgrade
                }
            }

            // Past this point, every network restriction has been ruled out for the pending
            // transfer.
            if (isPaused) {
                return TransferStatus.Paused
            }

            if (shouldAutoPause(isAutoPaused, isForced)) {
                return TransferStatus.AutoPaused
            }

            if (hasFailedItems) TransferStatus.Failed else TransferStatus.Pending
        }
    }

    /**
     * A count of 0 clears the item and its progress, while any other count only updates the count.
     */
    private fun applyIntent(state: TransferState<VIEW_ITEM>, intent: Any): TransferState<VIEW_ITEM> =
        when (intent) {
            is Progress -> state.copy(progress = intent)
            is ItemInfo -> state.copy(itemInfo = intent as VIEW_ITEM)
            is Int ->
                // no pending items left: the current item and its progress are cleared
                if (intent == 0) {
                    state.copy(itemInfo = null, progress = null, itemsCount = intent)
                } else {
                    state.copy(itemsCount = intent)
                }
            is TransferStatus -> state.copy(status = intent)
            else -> state
        }

    /**
     * A forced transfer is never shown as automatically paused, even when the battery is low.
     */
    private fun shouldAutoPause(isAutoPaused: Boolean, isForced: Boolean) = isAutoPaused && !isForced

    /**
     * Starting with the default item lets observeItemInfos emit before any pending info arrives.
     */
    private fun observePendingItem(): Observable<TRANSFER_ITEM> =
        transferPendingInfo
            .flatMap { Observable.just(it.firstItemInfo) }
            .startWith(itemInfoFactory.value)
            .distinctUntilChanged()

    /**
     * An END event maps back to the default item, which makes observeItemInfos fall back to the
     * pending item.
     */
    private fun observeRunningItem(): Observable<TRANSFER_ITEM> =
        transferEvents
            .map { event ->
                if (event.eventType == TransferEvent.Type.END) itemInfoFactory.value else event.itemInfo
            }
            .startWith(itemInfoFactory.value)
            .distinctUntilChanged()

    companion object
}
