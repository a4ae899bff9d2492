/*
 * Drives the backup-mode choice screen. Each intent becomes one action, performLoad turns each
 * action into a result stream, reduce folds results into the view state, and mapEvent picks
 * one-off effects such as navigation. On initialization the screen shows loading text, then
 * fetches the quota on the io scheduler and keeps it in latestQuota. A selection logs an analytics
 * event, passes the mode and the latest quota to persistence, and then emits a result that
 * navigates on.
 */
package com.gallavio.selectdevicebackup

import app.messages.MessageResolver
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.client.account.Quota
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.util.ItemFormatter
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class SelectDeviceBackupViewModel(
    private val persistence: SelectDeviceBackupPersistence,
    private val analytics: Monitor,
    private val localization: MessageResolver,
    private val quotaRetriever: Single<Quota>
) : MviViewModel<SelectDeviceBackupIntent, SelectDeviceBackupViewState, SelectDeviceBackupViewModel.Action, SelectDeviceBackupViewModel.Result, SelectDeviceBackupViewModel.ViewEffect>() {

    /**
     * Set only when the quota fetch succeeds. Until then, selections pass null, which the gallery
     * persistence rejects for standard mode.
     */
    private var latestQuota: Quota? = null

    override fun initialState(): SelectDeviceBackupViewState = SelectDeviceBackupViewState.initial()

    override fun createActions(intent: SelectDeviceBackupIntent, currentViewState: SelectDeviceBackupViewState): Observable<Action> =
        when (intent) {
            is SelectDeviceBackupIntent.InitializeIntent -> Observable.just(Action.Initialize)
            is SelectDeviceBackupIntent.ExitIntent       -> Observable.just(Action.SelectBackup(BackupMode.NONE))
            is SelectDeviceBackupIntent.SelectBackup     -> Observable.just(Action.SelectBackup(intent.value))
        }

    override fun performLoad(action: Action): Observable<Result> =
        when (action) {
            is Action.SelectBackup -> {
                // Each mode logs its own event. A NONE selection, including one that came from
                // exiting, is logged as the exit event.
                val event = when (action.value) {
                    BackupMode.STANDARD -> Event.SELECT_DEVICE_BACKUP_STANDARD
                    BackupMode.CUSTOM   -> Event.SELECT_DEVICE_BACKUP_CUSTOM
                    BackupMode.NONE     -> Event.SELECT_DEVICE_BACKUP_EXIT
                }
                analytics.logEvent(event)

                // fromCallable runs save only on subscription, so an exception becomes a stream
                // error instead of escaping performLoad, and NewBackupValue follows only after
                // save completes.
                Completable.fromCallable {
                    persistence.save(action.value, latestQuota)
                }
                    .andThen(Observable.just(Result.NewBackupValue(action.value)))

            }
            is Action.Initialize   -> {
                analytics.logEvent(Event.SELECT_DEVICE_BACKUP_SCREEN)

                // The cast widens the stream type so the quota results can be concatenated after
                // it: the loading text shows first, then the formatted quota.
                Observable.just(Result.LoadingResult as Result)
                    .concatWith(quotaRetriever
                        .subscribeOn(Schedulers.io())
                        .doOnSuccess { latestQuota = it }
                        .map { Result.AvailableQuota(it) }
                    )
            }
        }

    /**
     * Only results that need a one-off reaction map to an effect; loading and quota results only
     * change state.
     */
    override fun mapEvent(result: Result): ViewEffect? =
        when (result) {
            is Result.NewBackupValue -> ViewEffect.NavigateToNextScreen(result.value)
            is Result.GenericError -> ViewEffect.GenericError(result.throwable)
            else -> null
        }

    override fun reduce(result: Result, currentViewState: SelectDeviceBackupViewState): SelectDeviceBackupViewState =
        when (result) {
            is Result.NewBackupValue -> {
                // Exiting keeps the current selection
                if (result.value == BackupMode.NONE) {
                    currentViewState
                } else {
                    currentViewState.copy(backupMode = result.value)
                }
            }
            is Result.LoadingResult  -> currentViewState.copy(accountQuota = localization.lookup("select_device_backup_quota_loading"))
            is Result.AvailableQuota -> currentViewState.copy(accountQuota = quotaText(result.accountQuota))
            is Result.GenericError   -> currentViewState
        }

    override fun mapError(throwable: Throwable): Result.GenericError = Result.GenericError(throwable)

    /**
     * Unlimited accounts show a localized word; otherwise the total quota size is formatted, not
     * the free space.
     */
    private fun quotaText(quota: Quota): String =
        if (quota.isUnlimited) {
            localization.lookup("common_unlimited")
        } else {
            ItemFormatter.formatSize(quota.quota)
        }

    sealed class Action {
        object Initialize : Action()
        data class SelectBackup(val value: BackupMode) : Action()
    }

    sealed class Result {
        object LoadingResult : Result()
        data class NewBackupValue(val value: BackupMode) : Result()
        data class AvailableQuota(val accountQuota: Quota) : Result()
        data class GenericError(val throwable: Throwable) : Result()
    }

    sealed class ViewEffect {
        data class NavigateToNextScreen(val mode: BackupMode) : ViewEffect()
        data class GenericError(val throwable: Throwable) : ViewEffect()
    }
}
