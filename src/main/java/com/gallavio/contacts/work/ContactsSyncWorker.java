/*
 * WorkManager worker behind every scheduled contacts sync. doWork initializes AppServices, then
 * blocks while performSync runs on a shared single-thread executor. performSync asks
 * ContactsSyncEngine whether a sync is due, using the CHECK_LOCAL_CHANGES_EXTRA flag, and if so
 * starts ContactsSyncService with the optional reset direction. Afterwards, requests carrying
 * RESCHEDULE_CONTENT_URI_EXTRA re-arm the content-URI trigger.
 */
package com.gallavio.contacts.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;

import app.core.services.AppServices;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker that runs the contacts sync.<br>
 */
public class ContactsSyncWorker extends Worker {

    private static final String TAG = "ContactsSyncWorker";

    /**
     * One static thread is shared by all workers, so performSync calls from concurrent jobs run
     * one at a time.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public ContactsSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private boolean shouldCheckLocalChanges() {
        return getInputData().getBoolean("CHECK_LOCAL_CHANGES_EXTRA", false);
    }

    private boolean shouldReschedule() {
        return getInputData().getBoolean("RESCHEDULE_CONTENT_URI_EXTRA", false);
    }

    private OptionalValue<Integer> getResetDirection() {
        // Checking the key first separates an absent direction from an explicit 0, which the
        // getInt default could not do.
        if (getInputData().getKeyValueMap().containsKey("RESET_DIRECTION_EXTRA")) {
            return OptionalValue.of(getInputData().getInt("RESET_DIRECTION_EXTRA", 0));
        } else {
            return OptionalValue.empty();
        }
    }

    private ListenableWorker.Result performSync() {
        AppLogger.info(TAG, () -> String.format("Contacts sync request for tag '%s' started",
                                                getTags()));
        ContactsSyncEngine syncEngine = new ContactsSyncEngine(getApplicationContext());
        if (syncEngine.shouldSync(shouldCheckLocalChanges())) {
            ContactsSyncService.start(getApplicationContext(), getResetDirection());
        } else {
            AppLogger.info(TAG, () -> "Sync is not required");
        }
        // Success is returned whether or not a sync was started, so WorkManager never retries a
        // skipped sync.
        return ListenableWorker.Result.success();
    }

    @Override
    public ListenableWorker.Result doWork() {
        // AppServices must be ready before the engine or scheduler read from it.
        AppServices.initialize();

        AppLogger.info(TAG, () -> String.format("Received request to start work with tags '%s'",
                                                getTags()));
        try {
            // blockingGet holds this worker thread until the executor finishes, and rethrows if
            // performSync fails.
            return io.reactivex.Single.fromCallable(() -> performSync())
                .subscribeOn(Schedulers.from(executor))
                .blockingGet();
        } finally {
            AppLogger.info(TAG, () -> String.format("Work with tag '%s' completed", getTags()));
            // Re-arming happens in finally, so the one-shot content-URI trigger is restored even
            // when performSync throws.
            if (shouldReschedule()) {
                ContactsSyncScheduler.create(getApplicationContext()).scheduleContentUriTrigger();
            }
        }
    }
}
