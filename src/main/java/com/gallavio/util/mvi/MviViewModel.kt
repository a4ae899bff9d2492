/*
 * Runs a one-way state loop. Intents pushed in through bindIntents become actions, and each action
 * is loaded into results. Results may raise one-off events, and a scan reduces them into states
 * held by a behavior relay. concatMap handles intents and actions strictly one after another, so a
 * slow load delays every later intent. The pipeline subscribes during construction and lives until
 * onCleared, while the intent source can be rebound any number of times.
 */
package com.gallavio.util.mvi

import androidx.lifecycle.ViewModel
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.util.disposeQuietly
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.Disposable

abstract class MviViewModel<I, O : Any, A : Any, R, E : Any> : ViewModel() {

    private val stateRelay: BehaviorRelay<O> = BehaviorRelay.createDefault(initialState())
    private val eventsRelay: PublishRelay<E> = PublishRelay.create()
    private val intentsRelay: PublishRelay<I> = PublishRelay.create()

    /**
     * The !! holds because the relay is created with initialState() as its default value.
     */
    val state: O
        get() = stateRelay.value!!

    val states: Observable<O> get() = stateRelay

    val events: Observable<E> get() = eventsRelay

    /**
     * Declared after the relays so they exist when this subscribes. If performLoad throws instead
     * of signalling through its observable, onLoadError is skipped and the error reaches mapError,
     * after which the stream completes.
     */
    private val pipelineDisposable =
        intentsRelay
            .concatMap { intent ->
                // Falls back to the initial state while the relay holds no value
                createActions(intent, stateRelay.value ?: initialState())
            }
            .concatMap { action ->
                performLoad(action)
                    .onErrorReturn { throwable -> onLoadError(action, throwable) }
            }
            .onErrorReturn(::mapError)
            .doOnNext { result ->
                mapEvent(result)?.let { eventsRelay.accept(it) }
            }
            .compose(createTransformer())
            .subscribe(stateRelay)

    private var upstreamDisposable: Disposable? = null

    private var initialized = false

    override fun onCleared() {
        super.onCleared()
        disposeQuietly(pipelineDisposable)
        disposeQuietly(upstreamDisposable)
    }

    protected abstract fun initialState(): O

    protected abstract fun createActions(intent: I, state: O): Observable<A>

    @Throws(UnknownSapiVersionException::class)
    protected abstract fun performLoad(action: A): Observable<R>

    open fun onLoadError(action: A, throwable: Throwable): R {
        return mapError(throwable)
    }

    protected abstract fun mapError(throwable: Throwable): R

    open fun mapEvent(result: R): E? {
        return null
    }

    protected abstract fun reduce(result: R, state: O): O

    // onInitialized is invoked only on the first binding
    open fun bindIntents(intents: Observable<I>, onInitialized: (() -> Unit)?) {
        // Drops the previous source so only the latest one feeds the shared intents relay; the
        // relay and the pipeline survive rebinding.
        disposeQuietly(upstreamDisposable)
        upstreamDisposable =
            intents
                .subscribe(intentsRelay)
        if (!initialized) {
            onInitialized?.invoke()
            initialized = true
        }
    }

    open fun createTransformer(): ObservableTransformer<R, O> {
        // scan emits initialState() on subscription and then folds each result into its own
        // running state, so results r1, r2 yield initial, reduce(r1, initial), then reduce(r2,
        // that).
        return ObservableTransformer { upstream ->
            upstream.scan(
                initialState()
            ) { oldState, result ->
                reduce(result, oldState)
            }
        }
    }
}
