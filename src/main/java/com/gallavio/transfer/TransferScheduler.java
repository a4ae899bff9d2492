/*
 * Resets and then refreshes the repository from a timer on the RxJava io scheduler, either at once
 * or after a delay. The returned Disposable cancels a run that has not fired yet, and errors go to
 * the shared logger.
 */
package com.gallavio.transfer;

import com.gallavio.util.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class TransferScheduler {

    private final TransferRepository repository;

    private TransferScheduler(TransferRepository repository) {
        this.repository = repository;
    }

    public static TransferScheduler forRepository(TransferRepository repository) {
        return new TransferScheduler(repository);
    }

    /**
     * Same as forRepository.
     */
    public static TransferScheduler create(TransferRepository repository) {
        return forRepository(repository);
    }

    public Disposable scheduleNow() {
        return scheduleAfter(0L, TimeUnit.SECONDS);
    }

    public Disposable scheduleAfter(long delay, TimeUnit unit) {
        return immediate(delay, unit)
                .subscribe(l -> {
                    // reset runs before refresh, so the refresh sees the state that reset leaves
                    // behind.
                    repository.reset();
                    repository.refresh();
                }, DisposableUtils.LOG_ERROR);
    }

    private static Observable<Long> immediate(long delay, TimeUnit unit) {
        return Observable.timer(delay, unit, Schedulers.io());
    }
}
