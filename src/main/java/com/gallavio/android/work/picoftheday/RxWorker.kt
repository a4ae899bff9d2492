package com.gallavio.android.work.picoftheday

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * A worker whose work is a Single: it is subscribed on the worker's background executor when the
 * work starts, its value is the result of the work, and it is disposed when the work is stopped.
 */
abstract class RxWorker(context: Context, workerParams: WorkerParameters) :
        ListenableWorker(context, workerParams) {

    private var disposable: Disposable? = null

    abstract fun createWork(): Single<Result>

    override fun startWork(): ListenableFuture<Result> {
        val future = SettableFuture.create<Result>()
        disposable = createWork()
                .subscribeOn(Schedulers.from(backgroundExecutor))
                .subscribe({ result -> future.set(result) }, { error -> future.setException(error) })
        return future
    }

    override fun onStopped() {
        disposable?.dispose()
    }
}
