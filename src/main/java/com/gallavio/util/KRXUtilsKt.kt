/*
 * Small RxJava helpers that let subscriptions take plain lambdas, defaulting to doing nothing on
 * success and logging any error.
 */
@file:JvmName("KRXUtilsKt")

package com.gallavio.util

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Skips null and already disposed handles, so repeated calls are harmless.
 */
fun disposeQuietly(d: Disposable?) {
    if (d != null && d.isDisposed.not()) {
        d.dispose()
    }
}

/**
 * Logs only the throwable's message, not its stack trace.
 */
fun logError(): (Throwable) -> Unit = {
    AppLogger.error("KRXUtils", { "${it.message}" })
}

fun <T> observableOf(vararg input: T) = Observable.fromIterable(input.toList())

fun doNothing() = {}

/**
 * Wraps the lambdas in the Action and Consumer adapters that subscribe expects.
 */
fun Completable.safeSubscribe(
    onCompleted: () -> Unit = doNothing(),
    onError: (Throwable) -> Unit = logError(),
) = subscribe(RunnableAction(onCompleted), ConsumerAdapter(onError))

fun <T> Single<T>.safeSubscribe(
    onSuccess: (T) -> Unit,
) = subscribe(ConsumerAdapter(onSuccess), ConsumerAdapter(logError()))
