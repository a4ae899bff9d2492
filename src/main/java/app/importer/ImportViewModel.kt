/*
 * Runs manual imports of Android URIs through an MVI view model: each Import intent becomes one
 * Import action, and the handler's batched outcomes are flattened, mapped to results and
 * deduplicated. Each result then becomes an effect through mapEvent. The view state never changes,
 * since reduce returns it as is and it is one shared instance. mapError wraps any throwable it
 * receives as a GenericError result.
 */
package app.importer

import android.net.Uri
import com.gallavio.storage.LocalItemHandler
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

class ImportViewModel(
    private val localItemHandler: LocalItemHandler
) : MviViewModel<ImportIntent, ImportViewState, ImportViewModel.ImportAction, ImportViewModel.ImportResult, ImportViewModel.ImportEffect>() {

    override fun initialState(): ImportViewState {
        return ImportViewState.getInstance()
    }

    override fun createActions(intent: ImportIntent, currentViewState: ImportViewState): Observable<ImportAction> {
        return when (intent) {
            is ImportIntent.Import -> Observable.just(ImportAction.Import(intent.uris))
        }
    }

    /**
     * importUris yields lists of outcomes; each list is split into single outcomes, and outcomes
     * without a mapping are dropped. distinct() then lets each result through at most once per
     * action, because Imported and Skipped are singletons compared by identity: importing five
     * twins gives a single Imported.
     */
    override fun performLoad(action: ImportAction): Observable<ImportResult> {
        return when (action) {
            is ImportAction.Import -> localItemHandler.importUris(action.uris, LocalItemHandler.OperationType.Manual).flatMapObservable(ItemsFlattener).flatMapMaybe(ItemResultMapper).distinct()
        }
    }

    override fun mapError(throwable: Throwable): ImportResult.GenericError {
        return ImportResult.GenericError(throwable)
    }

    /**
     * Results leave the state unchanged; every result still maps to an effect in mapEvent.
     */
    override fun reduce(result: ImportResult, currentViewState: ImportViewState): ImportViewState {
        return currentViewState
    }

    override fun mapEvent(result: ImportResult): ImportEffect {
        return when (result) {
            is ImportResult.Imported -> ImportEffect.Completed
            is ImportResult.Skipped -> ImportEffect.Ignored
            is ImportResult.GenericError -> ImportEffect.GenericError(result.throwable)
        }
    }

    // Emits the items of each imported batch one by one.
    private object ItemsFlattener : Function<List<LocalItemHandler.ImportResult>, ObservableSource<out LocalItemHandler.ImportResult>> {

        /**
         * A batch with no outcomes emits nothing and completes at once.
         */
        override fun apply(it: List<LocalItemHandler.ImportResult>): ObservableSource<out LocalItemHandler.ImportResult> {
            return Observable.fromIterable(it)
        }

    }

    // Turns each handler outcome into a result; any other outcome emits nothing.
    private object ItemResultMapper : Function<LocalItemHandler.ImportResult, MaybeSource<out ImportResult>> {

        override fun apply(it: LocalItemHandler.ImportResult): MaybeSource<out ImportResult> {
            return when (it) {
                is LocalItemHandler.ImportResult.ImportTwinDetected -> Maybe.just(ImportResult.Imported)
                is LocalItemHandler.ImportResult.ImportNotSupported -> Maybe.just(ImportResult.Skipped)
                is LocalItemHandler.ImportResult.GenericError -> Maybe.just(ImportResult.GenericError(it.throwable))
                else -> Maybe.empty()
            }
        }

    }

    sealed class ImportAction {

        data class Import(val uris: List<Uri>) : ImportAction()

    }

    sealed class ImportResult {

        object Imported : ImportResult()
        object Skipped : ImportResult()
        data class GenericError(val throwable: Throwable) : ImportResult()

    }

    sealed class ImportEffect {

        object Completed : ImportEffect()
        object Ignored : ImportEffect()
        /**
         * Data class equality still compares the private throwable.
         */
        data class GenericError(private val throwable: Throwable) : ImportEffect()

    }

}
