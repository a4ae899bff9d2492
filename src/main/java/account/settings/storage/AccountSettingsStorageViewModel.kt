/*
 * Drives the account storage and subscription settings screen as an MVI loop: createActions turns
 * each CancelEvent into actions, performLoad turns actions into streams of results, reduce folds
 * results into AccountSettingsStorageViewState, and mapEvent turns some results into one-shot
 * CancelEffects. Screen data is gathered in remoteStateObservable, and each DataAvailable result
 * it emits is stored in the shared LruCache under LAST_REMOTE_STATE. Later loads and failed
 * cancellations read that entry back to show the last known data at once. Cancelling first yields
 * a Starting result that becomes a confirmation dialog, and only the CancelCurrentSubscription
 * action makes the cancel call. For the trash, StartEmptyTrash only produces a confirmation
 * effect, while the Dismiss action does the emptying.
 */
package account.settings.storage

import android.util.LruCache
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Monitor
import app.messages.MessageResolver
import com.gallavio.client.account.QuotaHandler
import com.gallavio.client.account.SubscriptionHandler
import com.gallavio.client.account.Subscription2 as SubscriptionInfo
import com.gallavio.client.controller.SubscriptionHelper
import com.gallavio.functional.Mapper
import com.gallavio.functional.OptionalValue as Optional
import com.gallavio.functional.ValueSupplier
import com.gallavio.subscription.model.Plan
import app.trash.TrashService
import com.gallavio.util.AppLogger
import com.gallavio.util.Iso8601Parser
import com.gallavio.util.ItemFormatter
import com.gallavio.util.StringUtils
import com.gallavio.util.mvi.MviViewModel
import com.gallavio.util.observableOf
import com.gallavio.util.toNullable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import account.settings.storage.CancelIntent as AccountSettingsStorageAction
import account.settings.storage.CancelState as AccountSettingsStorageResult

/**
 * Keeps no mutable fields of its own; the only state shared between calls is the cache entry,
 * which remoteStateObservable writes and loadDataFromCache reads.
 */
class AccountSettingsStorageViewModel(
        private val accountQuotaHandler: QuotaHandler,
        private val subscriptionHandler: SubscriptionHandler,
        private val subscriptionHelper: SubscriptionHelper,
        private val trashManager: TrashService,
        private val localization: MessageResolver,
        private val cache: LruCache<String, Any>,
        private val analytics: Monitor
) : MviViewModel<CancelEvent, AccountSettingsStorageViewState, AccountSettingsStorageAction, AccountSettingsStorageResult, CancelEffect>() {

    /**
     * The screen starts out loading and stays that way until a DataAvailable result reaches
     * reduce.
     */
    override fun initialState(): AccountSettingsStorageViewState =
        AccountSettingsStorageViewState.default().asLoading()

    /**
     * Errors reaching the base class become Failed results, which mapEvent turns into the Failed
     * effect.
     */
    override fun mapError(throwable: Throwable): AccountSettingsStorageResult =
        AccountSettingsStorageResult.Failed(throwable)

    /**
     * Finish expands into Dismiss, which empties the trash, followed by UpdateData, which reloads
     * from the server without the cache step so the new trash size is fetched.
     */
    override fun createActions(
        intent: CancelEvent,
        currentViewState: AccountSettingsStorageViewState
    ): Observable<AccountSettingsStorageAction> = when (intent) {
        is CancelEvent.ConfirmCancel -> Observable.just(AccountSettingsStorageAction.CancelCurrentSubscription)
        is CancelEvent.Update -> Observable.just(AccountSettingsStorageAction.StartCancelCurrentSubscription)
        is CancelEvent.Load -> Observable.just(AccountSettingsStorageAction.LoadData)
        is CancelEvent.Reset -> Observable.just(AccountSettingsStorageAction.UpdateData)
        is CancelEvent.Launch -> Observable.just(AccountSettingsStorageAction.ShowSubscriptions)
        is CancelEvent.Finish -> observableOf(AccountSettingsStorageAction.Dismiss, AccountSettingsStorageAction.UpdateData)
        is CancelEvent.Reload -> Observable.just(AccountSettingsStorageAction.StartEmptyTrash)
    }

    /**
     * ShowSubscriptions and StartEmptyTrash emit constant results and get no scheduler, while the
     * others call the handlers synchronously inside callables and are subscribed on
     * Schedulers.io(). ShowSubscriptions emits Cancelling, which becomes the Hide effect, before
     * Tracked, which reduce logs.
     */
    override fun performLoad(action: AccountSettingsStorageAction): Observable<AccountSettingsStorageResult> =
        when (action) {
            is AccountSettingsStorageAction.ShowSubscriptions -> Observable.just(AccountSettingsStorageResult.Cancelling as AccountSettingsStorageResult)
                    .concatWith(Observable.just(AccountSettingsStorageResult.Tracked(Event.SUBSCRIPTION_UPGRADE_PROFILE_PAGE)))
            is AccountSettingsStorageAction.StartCancelCurrentSubscription -> startCancelSubscription().subscribeOn(Schedulers.io())
            is AccountSettingsStorageAction.LoadData -> loadData(false).subscribeOn(Schedulers.io())
            is AccountSettingsStorageAction.UpdateData -> loadData(true).subscribeOn(Schedulers.io())
            is AccountSettingsStorageAction.StartEmptyTrash -> showEmptyTrashConfirmation()
            is AccountSettingsStorageAction.CancelCurrentSubscription -> cancelSubscription().subscribeOn(Schedulers.io())
            is AccountSettingsStorageAction.Dismiss -> confirmEmptyTrash().toObservable().subscribeOn(Schedulers.io())
        }

    /**
     * Only Loading, DataAvailable, TrashEmptied and Tracked touch the state; other results pass it
     * through unchanged and matter only to mapEvent. TrashEmptied sets the trash line to the text
     * for size 0 without a reload.
     */
    override fun reduce(
        result: AccountSettingsStorageResult,
        currentViewState: AccountSettingsStorageViewState
    ): AccountSettingsStorageViewState = when (result) {
        is AccountSettingsStorageResult.Loading -> currentViewState.asLoading()
        is AccountSettingsStorageResult.DataAvailable -> buildViewState(result)
        is AccountSettingsStorageResult.TrashEmptied -> currentViewState.copy(
            subscriptionTrashUsed = trashSizeText(0)
        )
        is AccountSettingsStorageResult.Tracked -> currentViewState.also {
            // Logging happens as a side effect of reducing, so each Tracked result is sent to
            // analytics when reduce handles it, and the state is returned unchanged.
            trackEvent(result.event)
        }
        else -> currentViewState
    }

    /**
     * Results with no user-facing effect, such as Loading, DataAvailable and Tracked, map to null;
     * Starting builds the confirmation dialog from its plan.
     */
    override fun mapEvent(result: AccountSettingsStorageResult): CancelEffect? = when (result) {
        is AccountSettingsStorageResult.Cancelling -> CancelEffect.Hide
        is AccountSettingsStorageResult.Starting -> result.buildTerminateDialog()
        is AccountSettingsStorageResult.Empty -> CancelEffect.Close
        is AccountSettingsStorageResult.EmptyTrashConfirmation -> CancelEffect.Navigate
        is AccountSettingsStorageResult.Failed -> CancelEffect.Failed(result.error)
        is AccountSettingsStorageResult.SubscriptionCancelled -> CancelEffect.Dismissed
        is AccountSettingsStorageResult.TrashEmptied -> CancelEffect.Show
        else -> null
    }

    /**
     * Emits Loading, then SubscriptionCancelled after the cancel call, then the reloaded server
     * data. An error at any step, including the reload after a successful cancel, becomes Failed
     * followed by the cached DataAvailable if one is stored, so the screen can fall back to the
     * last known data.
     */
    private fun cancelSubscription(): Observable<AccountSettingsStorageResult> = Observable
        .concat(
            Single.fromCallable<AccountSettingsStorageResult> {
                // If this call throws, SubscriptionCancelled is never emitted and the reload is
                // skipped.
                subscriptionHandler.cancelSubscription()
                AccountSettingsStorageResult.SubscriptionCancelled
            }.toObservable(),
            remoteStateObservable()
        )
        .startWith(AccountSettingsStorageResult.Loading)
        .onErrorResumeNext(Function<Throwable, ObservableSource<out AccountSettingsStorageResult>> { throwable ->
            Observable.concat<AccountSettingsStorageResult>(
                Observable.just(AccountSettingsStorageResult.Failed(throwable)),
                loadDataFromCache().toObservable()
            )
        })

    /**
     * The plan stays wrapped in an Optional, which may be empty, and buildTerminateDialog chooses
     * the dialog text from it.
     */
    private fun startCancelSubscription(): Observable<AccountSettingsStorageResult> =
        getCurrentPlanOptional()
            .flatMapObservable { plan ->
                Observable.just<AccountSettingsStorageResult>(AccountSettingsStorageResult.Starting(plan))
            }

    // A failed emptying of the trash is reported as a result instead of an error
    private fun confirmEmptyTrash(): Single<AccountSettingsStorageResult> = trashManager
        .emptyTrash()
        .toSingleDefault(true)
        .onErrorReturnItem(false)
        .map(TrashEmptyResultMapper)

    /**
     * Gathers everything the screen shows in one synchronous pass; storeToCache runs on each
     * emitted result but keeps only DataAvailable.
     */
    private fun remoteStateObservable(): Observable<AccountSettingsStorageResult> = Observable
        .fromCallable<AccountSettingsStorageResult> {
            val currentSubscription = Optional
                .ofNullable(subscriptionHandler.fetchCurrentSubscription())
                .toNullable()
            // Without a current subscription nothing else is fetched and Loading is emitted, so
            // the view stays loading and the cached entry is left as it was.
            if (currentSubscription != null) {
                val upgradeVisible = subscriptionHelper.isSubscriptionFlowEnabled
                // The terminate button needs both canUpgrade and a subscription not already in
                // status "canceled".
                val terminateVisible = subscriptionHelper.canUpgrade() &&
                        !currentSubscription.hasStatus("canceled")
                val accountQuota = accountQuotaHandler.refreshQuota()
                // A null plan list becomes an empty one.
                val plans = subscriptionHandler.fetchPlans(false).orEmpty()
                val subscriptionsHistory = subscriptionHandler.fetchSubscriptionHistory()
                AccountSettingsStorageResult.DataAvailable(
                    accountQuota,
                    plans,
                    currentSubscription,
                    subscriptionsHistory,
                    upgradeVisible,
                    terminateVisible
                )
            } else {
                AccountSettingsStorageResult.Loading
            }
        }
        .doOnNext { result -> storeToCache(result) }

    /**
     * Matches the current subscription's planName with PlanByNameMapper, which, unlike
     * FirstMatchingPlanMapper, also accepts free "forever" plans.
     */
    private fun getCurrentPlanOptional(): Single<Optional<Plan>> = Single.fromCallable {
        subscriptionHandler.fetchPlans(false).orEmpty().let { plans ->
            Optional
                .ofNullable(subscriptionHandler.fetchCurrentSubscription())
                .map { subscription -> subscription.planName }
                .map(PlanByNameMapper(plans))
        }
    }

    /**
     * With reload set, as for UpdateData, the stream goes straight to the server. Otherwise it
     * emits Loading, then any cached DataAvailable for an instant display, then the fresh server
     * data; a cache miss gives an empty Maybe, which adds nothing.
     */
    private fun loadData(reload: Boolean): Observable<AccountSettingsStorageResult> = when {
        reload -> remoteStateObservable()
        else -> Observable
            .concat(
                loadDataFromCache().toObservable(),
                remoteStateObservable()
            )
            .startWith(AccountSettingsStorageResult.Loading)
    }

    /**
     * Does no work itself; the result only becomes the Navigate effect.
     */
    private fun showEmptyTrashConfirmation(): Observable<AccountSettingsStorageResult> =
        Observable.just(AccountSettingsStorageResult.EmptyTrashConfirmation)

    /**
     * Builds a complete view state from one DataAvailable result, discarding the previous state
     * and clearing loading.
     */
    private fun buildViewState(data: AccountSettingsStorageResult.DataAvailable): AccountSettingsStorageViewState {
        val subscriptionCurrentSubscription = data.currentSubscription
        val subscriptionHistory = data.subscriptionHistory
        val currentPlan = data.plans

        // The progress bar is shown only for a limited quota.
        val rollover = !data.accountQuota.isUnlimited
        val usedStorage = data.accountQuota.used
        val trash = data.accountQuota.softDeleted
        val quota = data.accountQuota.quota

        // The size label shows the total quota, or a fixed localized text when the quota is
        // unlimited.
        val subscriptionUsed = when {
            data.accountQuota.isUnlimited -> localization.lookup("account_settings_storage_unlimited")
            else -> ItemFormatter.formatSize(quota)
        }

        // The active plan is looked up by the subscription's planName through
        // FirstMatchingPlanMapper, which skips free "forever" plans.
        val optionalName = Optional.ofNullable(data.currentSubscription)
            .map(ActiveSubscriptionIdMapper)
        val activePlan = findPlanByName(optionalName, currentPlan)

        // Example: used 2500 and quota 10000 give 2500 / 10000.0 * 100 = 25.0, rounded to 25.
        val subscriptionsPercentUsed = percentUsed(usedStorage, quota)
        val subscriptionUsedStorage = usedStorage.formatSize()
        val subscriptionTrashUsed = trashSizeText(trash)
        val subscriptionTerminateVisible = data.terminateVisible
        val subscriptionUpgradeVisible = data.upgradeVisible
        val subscriptionActivePlan = describeActivePlan(activePlan, subscriptionCurrentSubscription)

        val subscriptionPreviousPlan = describePreviousPlan(
            currentPlan,
            subscriptionCurrentSubscription,
            subscriptionHistory
        )
        // Filled only for a subscription in status "canceled".
        val subscriptionCancellationMessage = cancellationMessage(subscriptionCurrentSubscription)

        return AccountSettingsStorageViewState(
            loading = false,
            subscriptionSize = subscriptionUsed,
            subscriptionPercentage = subscriptionsPercentUsed,
            progressVisible = rollover,
            subscriptionSizeUsed = subscriptionUsedStorage,
            subscriptionTrashUsed = subscriptionTrashUsed,
            terminateVisible = subscriptionTerminateVisible,
            upgradeVisible = subscriptionUpgradeVisible,
            activeSubscription = subscriptionActivePlan,
            unactiveSubscription = subscriptionPreviousPlan,
            terminateStatusMessage = subscriptionCancellationMessage
        )
    }

    /**
     * For a canceled subscription, takes the day count from Iso8601Parser.daysSince between
     * deleteDate and the current time, truncates it with toInt, and passes it to
     * getMessageForVariant so the text can vary with the count. Any other subscription gets an
     * empty Optional.
     */
    private fun cancellationMessage(subscription: SubscriptionInfo?): Optional<String> = when {
        subscription != null && subscription.hasStatus("canceled") -> {
            val deleteDate = subscription.deleteDate
            val today = Calendar.getInstance().timeInMillis
            val days = Iso8601Parser.daysSince(deleteDate, today).toInt()
            Optional.of(localization.getMessageForVariant("terminate_service_plan_has_been_canceled", days))
        }
        else -> Optional.empty()
    }

    /**
     * Double times Float is computed as Double, and Math.round returns a Long that is narrowed to
     * Int. A zero quota with zero use gives 0 / 0.0 = NaN, which Math.round turns into 0.
     */
    private fun percentUsed(usedStorage: Long, quota: Long) =
        Math.round((usedStorage / quota.toDouble()) * DECIMAL_PERCENT).toInt()

    private fun trackEvent(event: Event) {
        analytics.logEvent(event)
    }

    /**
     * A present name is mapped to the first matching plan that is not free "forever", and an
     * absent name stays absent.
     */
    private fun findPlanByName(name: Optional<String>, plans: List<Plan>): Optional<Plan> =
        name.map(FirstMatchingPlanMapper(plans))

    /**
     * The active plan is flagged true, and its expiry line uses the next renewal date as is, since
     * no remaining time is added.
     */
    private fun describeActivePlan(
        activePlan: Optional<Plan>,
        activeSubscription: SubscriptionInfo
    ): Optional<AccountSettingsStorageViewState.SubscriptionViewState> = activePlan.map { plan ->
        AccountSettingsStorageViewState.SubscriptionViewState(
            true,
            plan.displayname,
            expiryDateText(
                nextRenewal = Optional.ofNullable(activeSubscription.nextRenewal),
                remainingTime = Optional.empty()
            )
        )
    }

    private fun describePreviousPlan(
        plans: List<Plan>,
        activeSubscription: SubscriptionInfo,
        history: List<SubscriptionInfo>
    ): Optional<AccountSettingsStorageViewState.SubscriptionViewState> {
        // Takes the first history entry that is both "migrated" and has remaining time above zero;
        // blockingGet on the empty Maybe yields null when none matches.
        val prevSubscription = Observable.fromIterable(history)
            .filter(MigratedSubscriptionFilter)
            .filter(PaidSubscriptionFilter)
            .firstElement()
            .blockingGet()
        val prevPlan = findPlanByName(
            Optional.ofNullable(prevSubscription).map(PreviousSubscriptionIdMapper),
            plans
        )
        // The previous plan is flagged false, and its expiry is the active subscription's next
        // renewal pushed later by the previous subscription's remaining time.
        return prevPlan.map { plan ->
            AccountSettingsStorageViewState.SubscriptionViewState(
                false,
                plan.displayname,
                expiryDateText(
                    nextRenewal = Optional.ofNullable(activeSubscription.nextRenewal),
                    remainingTime = prevSubscription.remainingTime
                )
            )
        }
    }

    /**
     * Parses the ISO 8601 renewal date, adds remainingTime as milliseconds (86_400_000 moves it
     * one day later) and puts the formatted date in place of ${DATE} in the
     * "subscription_expires_on" text.
     */
    private fun expiryDateText(
        nextRenewal: Optional<String>,
        remainingTime: Optional<Long>
    ): Optional<String> = nextRenewal.map { renewal ->
        val cal = Iso8601Parser.parse(renewal)
        val updatedExpiryDate = cal.time.time + remainingTime.orElse(0L)
        val date = localization.getFallbackForId(updatedExpiryDate)
        StringUtils.replaceAllOccurrences(localization.lookup("subscription_expires_on"), DATE_VAR, date)
    }

    /**
     * A missing plan counts as terminating immediately through orElse(true), and so does a plan
     * whose period is "forever". A "monthly" plan, for example, gets the default text. ${APP_NAME}
     * is replaced with the app name in either text.
     */
    private fun AccountSettingsStorageResult.Starting.buildTerminateDialog(): CancelEffect {
        val planTerminatesImmediately = plan
            .map(ForeverPlanMapper)
            .orElse(true)
        val defaultVerbiage = localization.lookup("terminate_service_dialog_message")
        val message = when {
            planTerminatesImmediately -> localization.lookup("terminate_service_dialog_message_immediate_termination")
            else -> defaultVerbiage
        }
        val appName = localization.lookup("app_name")
        return CancelEffect.ConfirmationRequired(
            message.replace(
                APP_NAME_VAR,
                appName
            )
        )
    }

    /**
     * The as? cast turns a missing entry, or one of another type, into null, which
     * Maybe.fromCallable turns into an empty completion.
     */
    private fun loadDataFromCache(): Maybe<AccountSettingsStorageResult> =
        Maybe.fromCallable<AccountSettingsStorageResult> {
            cache.get(LAST_REMOTE_STATE) as? AccountSettingsStorageResult.DataAvailable
        }

    private fun Long.formatSize() =
        localization.formatSizeMessage("account_settings_storage_used", this)

    private fun trashSizeText(size: Long) =
        localization.formatSizeMessage("account_settings_storage_trash", size)

    /**
     * Replaces each literal ${N} with the formatted size; the escaped dollar keeps Kotlin from
     * interpolating it.
     */
    private fun MessageResolver.formatSizeMessage(key: String, size: Long): String {
        val message = lookup(key)
        return message.replace("\${N}", ItemFormatter.formatSize(size))
    }

    /**
     * Only DataAvailable is cached, so a Loading result for a missing subscription never
     * overwrites the last good data.
     */
    private fun storeToCache(result: AccountSettingsStorageResult) {
        when (result) {
            is AccountSettingsStorageResult.DataAvailable -> cache.put(LAST_REMOTE_STATE, result)
            else -> Unit
        }
    }

    /**
     * True only when the period is exactly "forever"; buildTerminateDialog uses it to pick the
     * immediate-termination text.
     */
    object ForeverPlanMapper : Mapper<Plan, Boolean> {
        override fun apply(value: Plan) = value.period == "forever"
    }

    /**
     * Both this mapper and ActiveSubscriptionIdMapper read planName, so current and previous
     * subscriptions are matched to plans in the same way.
     */
    object PreviousSubscriptionIdMapper : Mapper<SubscriptionInfo, String> {
        override fun apply(value: SubscriptionInfo) = value.planName
    }

    object ActiveSubscriptionIdMapper : Mapper<SubscriptionInfo, String> {
        override fun apply(value: SubscriptionInfo) = value.planName
    }

    /**
     * Given true when emptyTrash completed and false when it failed; Empty becomes the Close
     * effect and TrashEmptied becomes the Show effect.
     */
    object TrashEmptyResultMapper : Function<Boolean, AccountSettingsStorageResult> {
        override fun apply(result: Boolean): AccountSettingsStorageResult = when (result) {
            true -> AccountSettingsStorageResult.TrashEmptied
            else -> AccountSettingsStorageResult.Empty
        }
    }

    object MigratedSubscriptionFilter : Predicate<SubscriptionInfo> {
        override fun test(sub: SubscriptionInfo) = sub.hasStatus("migrated")
    }

    /**
     * An absent remainingTime counts as 0, so it is excluded just like an actual 0.
     */
    object PaidSubscriptionFilter : Predicate<SubscriptionInfo> {
        override fun test(sub: SubscriptionInfo) = sub.remainingTime.orElse(0) > 0
    }

    /**
     * Returns the first plan with the given name that is not a free "forever" plan, or null
     * through blockingFirst(null) when none passes; an iteration error is logged before it
     * propagates.
     */
    class FirstMatchingPlanMapper(private val plans: List<Plan>) : Mapper<String, Plan> {
        override fun apply(planName: String) = Observable.fromIterable(plans)
            .filter(PlanNameEqualsFilter(planName))
            .filter(PaidOrNonForeverPlanFilter)
            .doOnError(PlanIterationErrorLogger)
            .blockingFirst(null)

        class PlanNameEqualsFilter(private val planName: String) : Predicate<Plan> {
            override fun test(plan: Plan) = plan.name == planName
        }

        /**
         * Rejects only plans that are both priced 0.0 and of period "forever": a 0.0 "monthly"
         * plan passes, and so does a paid "forever" plan.
         */
        object PaidOrNonForeverPlanFilter : Predicate<Plan> {
            override fun test(plan: Plan) = plan.price != 0.0 || "forever" != plan.period
        }

        object PlanIterationErrorLogger : Consumer<Throwable> {
            override fun accept(error: Throwable) = AppLogger
                .error(
                    "AccountSettingsStorageViewModel",
                    PlanIterationErrorMessage,
                    error
                )

            object PlanIterationErrorMessage : ValueSupplier<String> {
                override fun get() = "error iterating on plans"
            }
        }
    }

    /**
     * Matches on name alone and returns null when nothing matches, so free "forever" plans can
     * reach the cancel dialog and select the immediate-termination text.
     */
    class PlanByNameMapper(private val plans: List<Plan>) : Mapper<String, Plan> {
        override fun apply(planName: String) = Observable.fromIterable(plans)
            .filter(PlanNameFilter(planName))
            .blockingFirst(null)

        class PlanNameFilter(private val planName: String) : Predicate<Plan> {
            override fun test(plan: Plan) = plan.name == planName
        }
    }

    companion object {
        /**
         * Placeholders are replaced literally in localized texts; the backslash keeps Kotlin from
         * treating them as templates.
         */
        private const val DATE_VAR = "\${DATE}"
        private const val APP_NAME_VAR = "\${APP_NAME}"
        /**
         * Scales a fraction to a percent; as a Float it is widened to Double in percentUsed.
         */
        private const val DECIMAL_PERCENT = 100F
        // Cache key of the last data loaded from the server
        private const val LAST_REMOTE_STATE = "AccountSettingsStorageResult.DataAvailable_LAST_REMOTE_STATE"
    }
}
