/*
 * Turns selection callbacks into WorkManager requests that RefreshWorker executes. A toggle of one
 * or more plugins enqueues a one-time request, while a selection change replaces the single named
 * periodic request. Both requests carry the plugin ids and a forced flag as input data, under the
 * two keys shared with RefreshWorker. Before each scheduling call it reports the battery saver
 * state to analytics, but only while the notifier flag that RefreshWorker sets to true is still
 * false.
 */
package com.gallavio.android.work.media.refresh;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectionListener;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.AppLogger;

import app.di.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The receiver of refresh requests
 *
 */
public class RefreshScheduler implements SelectionListener {

    private static final String TAG = "RefreshScheduler";

    /**
     * Package-private so that RefreshWorker reads its input data with the same keys that are
     * written here.
     */
    static final String WORK_EXTRA_REFRESHABLE_PLUGINS = "WORK_EXTRA_REFRESHABLE_PLUGINS";
    static final String WORK_EXTRA_FORCED = "WORK_EXTRA_FORCED";

    private final Context context;

    private RefreshScheduler(Context context) {
        // Only the application context is kept, so a short-lived context passed to create is not
        // held by this object.
        this.context = context.getApplicationContext();
    }

    public static RefreshScheduler create(Context context) {
        return new RefreshScheduler(context);
    }

    private static ArrayList<Integer> wrapInList(Integer pluginId) {
        ArrayList<Integer> wrapper = new ArrayList<>(1);
        wrapper.add(pluginId);
        return wrapper;
    }

    /**
     * Unboxes element by element in list order, so [3, 7] becomes {3, 7}. An empty list gives an
     * empty array, and a null element would throw on unboxing.
     */
    private static int[] toIntArray(List<Integer> integers) {
        int[] array = new int[integers.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = integers.get(i);
        }
        return array;
    }

    private Controller getController() {
        return AppInitializer.getInstanceForContext(context).getController();
    }

    /**
     * Reads the stored flag with false as the default. Until RefreshWorker has stored true, it
     * reports BACKGROUND_REFRESH as "false-batterysaveron" when the battery saver status is ON and
     * as "false" for any other status, each time with manufacturer and model as USER_DEVICE. Once
     * the flag is true, nothing is reported here.
     */
    private void reportBatterySaverState() {
        final boolean isWokringBackgroundRefresg =
            getController()
                .getNotifier()
                .get("STORE_KEY_BACKGROUND_REFRESH_WORKING", boolean.class, false);

        if (!isWokringBackgroundRefresg) {
            final BatteryLevelControllerI levelController = ServiceFactory.createBatteryLevelController();
            final BatteryLevelControllerI.BatterySaverStatus batterSaverStatus =
                levelController.getBatterySaverStatus();
            if (BatteryLevelControllerI.BatterySaverStatus.ON.equals(batterSaverStatus)) {
                AnalyticsRegistry.monitor.setAppInfoText(AppInfoKey.BACKGROUND_REFRESH, "false-batterysaveron");
                AnalyticsRegistry.monitor.setAppInfoText(AppInfoKey.USER_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);
            } else {
                AnalyticsRegistry.monitor.setAppInfoText(AppInfoKey.BACKGROUND_REFRESH, String.valueOf(false));
                AnalyticsRegistry.monitor.setAppInfoText(AppInfoKey.USER_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);
            }
        }
    }

    @Override
    public void onItemToggled(boolean refresh, Integer itemId) {
        // The single id is wrapped in a one-element list, and the boolean is passed on as the
        // forced flag.
        onItemsToggled(refresh, wrapInList(itemId));
    }

    /**
     * This is a received refresh request
     *  @param forced - signals if refresh should be forced
     * @param pluginIds - list of plugin ids for refresh
     */
    @Override
    public void onItemsToggled(boolean forced, List<Integer> pluginIds) {
        AppLogger.info(TAG, () -> "Scheduling single refresh");

        reportBatterySaverState();

        final WorkManager workManager = WorkManager.getInstance(context);
        // There is no unique name and no constraint, so each call adds an independent request that
        // can run as soon as WorkManager allows. Several quick toggles therefore queue several
        // refreshes.
        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RefreshWorker.class)
            .addTag("SingleRefreshWork")
            .setInputData(new Data.Builder()
                .putIntArray(WORK_EXTRA_REFRESHABLE_PLUGINS, toIntArray(pluginIds))
                .putBoolean(WORK_EXTRA_FORCED, forced)
                .build())
            .build();

        workManager.enqueue(workRequest);
    }

    @Override
    public void onSelectionChanged(ArrayList<Integer> pluginIds) {
        AppLogger.info(TAG, () -> "Scheduling periodic refresh");

        reportBatterySaverState();

        final Customization customization = AppInitializer.getInstanceForContext(context).getController().getCustomization();

        final WorkManager workManager = WorkManager.getInstance(context);
        // The interval comes from the customization and is in minutes; WorkManager does not run
        // periodic work more often than its minimum interval. Periodic runs are never forced and
        // wait for a connected network.
        final PeriodicWorkRequest pWorkRequest = new PeriodicWorkRequest.Builder(RefreshWorker.class, customization.getBackgroundRefreshInterval(), TimeUnit.MINUTES)
            .addTag("PeriodicRefreshWork")
            .setInputData(new Data.Builder()
               .putIntArray(WORK_EXTRA_REFRESHABLE_PLUGINS, toIntArray(pluginIds))
               .putBoolean(WORK_EXTRA_FORCED, false)
                .build())
            .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
            .build();


        // REPLACE swaps an already scheduled periodic refresh for this one, so new plugin ids or a
        // new interval take effect right away.
        workManager.enqueueUniquePeriodicWork(
            "RefreshUniqueWorkName",
            ExistingPeriodicWorkPolicy.REPLACE,
            pWorkRequest);
    }
}
