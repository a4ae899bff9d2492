package app.itemlist

import com.gallavio.media.loader.ItemsLoader
import com.gallavio.media.model.Item
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Observable
import io.reactivex.functions.Function

/** Loads items through the items loader and exposes them as view state. */
internal class ItemListStore(private val itemsLoader: ItemsLoader) :
  MviViewModel<
    ItemListStore.Intent,
    ItemListStore.ViewState,
    ItemListStore.Action,
    ItemListStore.Result,
    ItemListStore.Effect,
  >() {

  override fun initialState(): ViewState {
    return ViewState.initialState()
  }

  /**
   * The current view state is ignored; every GetItemsIntent starts a new load.
   */
  override fun createActions(intent: Intent, currentViewState: ViewState): Observable<Action> =
    when (intent) {
      is Intent.GetItemsIntent -> Observable.just(Action.GetItems)
    }

  override fun performLoad(action: Action): Observable<Result> =
    when (action) {
      is Action.GetItems -> loadItems()
    }

  override fun reduce(result: Result, currentViewState: ViewState): ViewState =
    when (result) {
      is Result.Loading -> currentViewState.copy(isLoading = true)
      is Result.DisplayItems -> {
        // The list replaces the previous items rather than merging with them.
        currentViewState.copy(isLoading = false, items = result.items)
      }
      is Result.Error -> currentViewState.copy(isLoading = false)
    }

  /**
   * Errors from the load stream become an Error result, so the failure reaches reduce and mapEvent
   * as data.
   */
  override fun mapError(throwable: Throwable): Result {
    return Result.Error(throwable)
  }

  /**
   * Only errors produce a one-off effect; Loading and DisplayItems change state alone.
   */
  override fun mapEvent(result: Result): Effect? {
    return when (result) {
      is Result.Error -> Effect.Error(error = result.error)
      else -> null
    }
  }

  data class ViewState(val isLoading: Boolean, val items: List<Item>) {
    companion object {
      fun initialState(): ViewState {
        // The view starts with no items and not loading until the first intent arrives.
        return ViewState(isLoading = false, items = emptyList())
      }
    }
  }

  /** Intents are actions coming from the app's UI. */
  sealed class Intent {
    object GetItemsIntent : Intent()
  }

  /** Actions are derived from intents and turned into results. */
  internal sealed class Action() {
    object GetItems : Action()
  }

  /** A Result represents the outcome of loading items. */
  sealed class Result {
    data class DisplayItems(val items: List<Item>) : Result()
    data class Error(val error: Throwable) : Result()
    object Loading : Result()
  }

  /** An Effect is a one-off side effect, for example an error message. */
  sealed class Effect {
    data class Error(val error: Throwable) : Effect()
  }

  private fun loadItems(): Observable<Result> {
    // Loading is emitted before the first list, so the view shows progress until the loader
    // delivers; every later list from the loader replaces the items again.
    return itemsLoader.load().map(DisplayItemsMapper).startWith(Result.Loading)
  }

  private object DisplayItemsMapper : Function<List<Item>, Result> {
    override fun apply(items: List<Item>): Result {
      return Result.DisplayItems(items)
    }
  }
}
