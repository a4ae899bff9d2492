/*
 * Schedules a one-time worker whenever the network listener reports a status, and runs that worker
 * once WorkManager sees the required network. The worker only makes sure the app is initialized
 * and logs, so its effect is to have the app process running when the network becomes available.
 */
package com.gallavio.android.work.media.transfer;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.network.NetworkStatus;
import com.gallavio.transfer.NetworkWakeupListener;
import com.gallavio.util.AppLogger;

/**
 * Worker waked up when a new network is available.
 */
public class TransferNetworkWakeUp extends Worker {
    
    private final static String TAG = "TransferNetworkWakeUp";

    public TransferNetworkWakeUp(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static NetworkWakeupListener createNetworkListener() {
        return (networkStatus) -> {
            // A Wi-Fi status waits for an unmetered network; every other status schedules work
            // that waits for any connected network.
            if (NetworkStatus.CONNECTED_WIFI.equals(networkStatus)) {
                scheduleWakeUp(NetworkType.UNMETERED);
                
            } else {
                scheduleWakeUp(NetworkType.CONNECTED);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenableWorker.Result doWork() {
        // When the app is not yet initialized, it calls getInstance, discards the result and
        // sleeps 10 seconds. An interrupt ends the sleep early without error, and the result is
        // success in both cases.
        if (!AppInitializer.isInitialized()) {
            AppInitializer.getInstance();
            AppLogger.info(TAG, () -> "App was not initialized");
            try {
                Thread.sleep(10000); //10 sec
            } catch (InterruptedException ex) {}
        }
        AppLogger.info(TAG, () -> "Waked up");
        return ListenableWorker.Result.success();
    }

    public static void scheduleWakeUp(NetworkType requiredNetwork) {

        WorkManager workManager = WorkManager.getInstance();
        WorkRequest.Builder workRequestBuilder =
            new OneTimeWorkRequest.Builder(TransferNetworkWakeUp.class);

        workRequestBuilder.addTag(TransferNetworkWakeUp.class.getSimpleName());

        Constraints.Builder constraintsBuilder =
            new Constraints.Builder();

        constraintsBuilder.setRequiredNetworkType(requiredNetwork);
        workRequestBuilder.setConstraints(constraintsBuilder.build());

        // There is no unique name, so every reported status enqueues another wake-up request
        // tagged with the class's simple name.
        workManager.enqueue(workRequestBuilder.build());
    }
}
