/*
 * Gives the upload engine a Scheduler that enqueues a delayed one-time request for this worker.
 * Once that delay passes, the worker builds a TransferScheduler over the pending upload repository
 * and asks it to schedule now.
 */
package com.gallavio.android.work.media.transfer.upload;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.transfer.Scheduler;
import com.gallavio.transfer.TransferScheduler;
import com.gallavio.transfer.upload.PendingUploadRepository;

import java.util.concurrent.TimeUnit;

/**
 * The retry worker for an upload
 */
public class UploadRetryWorker extends Worker {

    public UploadRetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Schedules a retry of the transfer
     */
    public static void scheduleRetry(final int delay, final TimeUnit timeUnit) {
        final WorkManager workManager = WorkManager.getInstance();
        final OneTimeWorkRequest.Builder workRequestBuilder =
            new OneTimeWorkRequest.Builder(UploadRetryWorker.class);

        workRequestBuilder.addTag("UploadRetryWork");
        // The delay counts from enqueueing. There are no constraints, and repeated calls add
        // separate requests rather than replacing one.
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
        final TransferScheduler scheduler = TransferScheduler.forRepository(PendingUploadRepository.getInstance(getApplicationContext()));
        scheduler.scheduleNow();
        // The result is success as soon as scheduleNow returns, so WorkManager itself does not
        // retry this request.
        return Result.success();
    }
}
