/*
 * Process-wide relay of integer usage events through one PublishSubject. Callers push values with
 * emit, and subscribers of getObservable see only values emitted after they subscribe. Calling
 * dispose completes the stream for everyone, after which later emits reach no one.
 */
package com.gallavio.picoftheday

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class FeatureUsageObserver : Disposable {

    /**
     * A PublishSubject buffers nothing, so a value emitted while there are no subscribers is lost.
     */
    private var subject: Subject<Int> = PublishSubject.create()

    private object SingletonHolder {
        val instance = FeatureUsageObserver()
    }

    fun emit(value: Int) {
        subject.onNext(value)
    }

    override fun dispose() {
        subject.onComplete()
    }

    fun getObservable(): Observable<Int> {
        return subject
    }

    /**
     * This always reports false, even after dispose has completed the subject.
     */
    override fun isDisposed(): Boolean {
        return false
    }

    companion object {
        /**
         * The single instance is created on first access through the holder object.
         */
        val observable by lazy { SingletonHolder.instance }

        fun getInstance(): FeatureUsageObserver {
            return observable
        }
    }
}
