/*
 * Gives the download engine a Scheduler that enqueues a delayed one-time request for this worker.
 * When the delay has passed, the worker builds a TransferScheduler over the pending download
 * repository and asks it to schedule now.
 */
package com.gallavio.android.work.media.transfer.download;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.transfer.Scheduler;
import com.gallavio.transfer.TransferScheduler;
import com.gallavio.transfer.pending.PendingDownloadRepository;

import java.util.concurrent.TimeUnit;

/**
 * The retry worker for a download
 */
public class DownloadRetryWorker extends Worker {

    public DownloadRetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Schedules a retry of the transfer
     */
    public static void scheduleRetry(final int delay, final TimeUnit timeUnit) {
        final WorkManager workManager = WorkManager.getInstance();
        final OneTimeWorkRequest.Builder workRequestBuilder =
            new OneTimeWorkRequest.Builder(DownloadRetryWorker.class);

        workRequestBuilder.addTag("DownloadRetryWork");
        // The delay is measured from enqueueing. No constraints are set, and each call adds a
        // separate request.
        workRequestBuilder.setInitialDelay(delay, timeUnit);

        final OneTimeWorkRequest transferRequest = workRequestBuilder.build();
        workManager.enqueue(transferRequest);
    }

    public static Scheduler createRetryScheduler() {
        return (delay, timeUnit) -> scheduleRetry(delay, timeUnit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result doWork() {
        final TransferScheduler scheduler = TransferScheduler.forRepository(PendingDownloadRepository.getInstance(getApplicationContext()));
        scheduler.scheduleNow();
        // Success is returned whenever scheduleNow returns, so WorkManager does not retry this
        // request itself.
        return Result.success();
    }
}
