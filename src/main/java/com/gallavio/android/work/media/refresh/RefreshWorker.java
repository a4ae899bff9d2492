/*
 * Executes the refresh requests that RefreshScheduler enqueues. It reads the plugin ids and the
 * forced flag from input data, resolves each id to a SourceContext through the content store, and
 * passes the list to the controller's refresh trigger. Before refreshing, it marks background
 * refresh as working both in analytics and in the notifier store, which stops RefreshScheduler's
 * battery saver reporting. The refresh runs on a static single-thread executor while doWork
 * blocks, and the trigger's boolean chooses between retry and success.
 */
package com.gallavio.android.work.media.refresh;

import android.content.Context;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The worker for Refresh requests
 */
public class RefreshWorker extends Worker {

    private static final String TAG = "RefreshWorker";

    /**
     * Static and single-threaded, so refreshes from every RefreshWorker instance in the process
     * run one after another.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    private Controller getController() {
        return AppInitializer.getInstanceForContext(getApplicationContext()).getController();
    }

    private boolean isForced() {
        return getInputData().getBoolean(RefreshScheduler.WORK_EXTRA_FORCED, false);
    }

    private boolean doRefresh() {
        AppLogger.info(TAG, () -> String.format("Refresh request for tag '%s' started", getTags()));
        try {
            return getController().getRefreshTrigger().refresh(isForced(), getRefreshablePlugins());
        } finally {
            AppLogger.info(TAG, () -> String.format("Refresh request for tag '%s' completed", getTags()));
        }
    }

    private List<SourceContext> getRefreshablePlugins() {
        List<SourceContext> contexts = new ArrayList<>();
        // Ids are looked up one at a time and kept in input order; an empty array yields an empty
        // list.
        for (int pluginId : getInputData().getIntArray(RefreshScheduler.WORK_EXTRA_REFRESHABLE_PLUGINS)) {
            final SourceContext context = getController().getContentStore().getSourceContext(pluginId);
            contexts.add(context);
        }
        return contexts;
    }

    @Override
    public Result doWork() {
        AppLogger.info(TAG, () -> String.format("Received request to start work with tag '%s'", getTags()));

        AnalyticsRegistry.monitor.setAppInfoText(AppInfoKey.BACKGROUND_REFRESH, String.valueOf(true));
        AnalyticsRegistry.monitor.setAppInfoText(AppInfoKey.USER_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);
        // The flag is set before the refresh starts and is not cleared here, so it stays true
        // after this run ends.
        getController().getNotifier().put("STORE_KEY_BACKGROUND_REFRESH_WORKING", true);

        try {
            // The refresh runs on the single-thread executor and this worker blocks until it finishes
            boolean result = Single
                .fromCallable(this::doRefresh)
                .subscribeOn(Schedulers.from(executor))
                .blockingGet();

            // A true result from the refresh trigger asks WorkManager to run the work again later,
            // and false ends it as success. An exception thrown by the refresh propagates out of
            // blockingGet and doWork.
            return result ? Result.retry() : Result.success();
        }
        finally {
            AppLogger.info(TAG, () -> String.format("Work with tag '%s' completed", getTags()));
        }
    }

    public RefreshWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }
}
