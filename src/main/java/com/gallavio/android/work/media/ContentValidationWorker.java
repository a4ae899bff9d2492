/*
 * Schedules and runs a delayed, network-bound check of whether items of one refreshable source are
 * still being validated. scheduleValidation stores the source id in the work input, and doWork
 * later turns that id back into a SourceContext through the controller's content store. The check
 * is either a server status call or a ContentValidationTask, chosen by a server capability flag.
 * The check's boolean decides whether WorkManager retries the work or marks it done.
 */
package com.gallavio.android.work.media;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ContentValidationTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;
import app.db.SourceRegistry;
import app.di.ServiceFactory;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ContentValidationWorker extends Worker {
    /**
     * Static and single-threaded, so it is shared by every instance of this worker and status
     * checks run one at a time on that thread.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    private static final String REFRESHABLE_PLUGIN_EXTRA = "REFRESHABLE_PLUGIN_EXTRA";
    private static final String WORK_NAME = "ContentValidationWork";

    public ContentValidationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * The id is written to the input data under REFRESHABLE_PLUGIN_EXTRA, and getRefreshablePlugin
     * reads it back under the same key.
     */
    public static void scheduleValidation(int refreshablePluginId) {
        String sourceName = SourceRegistry.getFamilyName(refreshablePluginId);
        AppLogger.info("ContentValidationWorker", () -> "Scheduling delayed content validation for " + sourceName);
        // Unique work under one name with REPLACE, so a second call before the first runs cancels
        // the pending request and restarts the 10-second delay; at most one validation is pending.
        // The request also waits for a connected network.
        WorkManager.getInstance().enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(ContentValidationWorker.class)
                        .addTag(WORK_NAME)
                        .setInputData(new Data.Builder().putInt(REFRESHABLE_PLUGIN_EXTRA, refreshablePluginId).build())
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInitialDelay(10, TimeUnit.SECONDS)
                        .build()
        );
    }

    private Controller getController() {
        return AppInitializer.getInstanceForContext(getApplicationContext()).getController();
    }

    private FeaturesHelper getCapabilities() {
        return new FeaturesHelper(ServerCaps.of(getController()));
    }

    /**
     * The capability flag is read again on each call. When the server offers the status API, the
     * factory-built check is used; otherwise the check falls back to ContentValidationTask with
     * the controller.
     */
    private Callable<Boolean> createStatusCallable() {
        if (getCapabilities().checkFeature(ServerCaps.Feature.GET_VALIDATION_STATUS_API)) {
            return ServiceFactory.createValidationStatusCheck(getRefreshablePlugin());
        } else {
            return new ContentValidationTask(getRefreshablePlugin(), getController());
        }
    }

    /**
     * Returns null when the work was enqueued without the id extra; scheduleValidation always sets
     * it.
     */
    private SourceContext getRefreshablePlugin() {
        if(getInputData().getKeyValueMap().containsKey(REFRESHABLE_PLUGIN_EXTRA)) {
            // The default of 0 is never used here, because the key was checked just above.
            int id = getInputData().getInt(REFRESHABLE_PLUGIN_EXTRA, 0);
            return getController().getContentStore().getSourceContext(id);
        }

        return null;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Blocks the worker thread until the check ends; true (an item is still validating) gives a
        // retry result, false gives success.
        boolean isFinished = Single
                .fromCallable(createStatusCallable())
                .subscribeOn(Schedulers.from(executor))
                .blockingGet();

        return isFinished ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
    }
}
