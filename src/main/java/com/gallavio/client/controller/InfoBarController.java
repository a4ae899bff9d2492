/*
 * Tracks the item the user is viewing and reports its state and transfer progress to one listener.
 * onItemOpened resolves the item's state once and, for uploading or saving items, subscribes to
 * that item's PROGRESS transfer events. Those events are delivered on the Android main thread and
 * forwarded as progress. Every listener read or write holds the lock, so setListener can race with
 * notifications. Subscriptions belong to the current item: the next onItemOpened clears them and
 * release disposes them.
 */
package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.battery.BatteryLevelController;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.OpenItemStateResolver;
import com.gallavio.dal.ForcedDownloadSettings;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.TransferControlRepository;
import com.gallavio.transfer.TransferEventBus;
import com.gallavio.transfer.ForcedUploadStore;
import com.gallavio.transfer.pending.TransferControlStore;
import com.gallavio.util.Log;
import com.gallavio.util.Progress;

import app.db.SourceContext;
import app.network.constraint.ConfigNetworkConstraintProvider;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * An InfoBarController notifies its listener about the state and the
 * transfer progress of the item being viewed by the user.
 * This class will directly subscribe to the upload / download transfer events
 * in order to compute the information to be shown to the user.
 *
 */


public class InfoBarController {
    /**
     * Guards the listener field for setListener and for every notification sent to the listener.
     */
    private final Object lock = new Object();

    /**
     * Holds only the progress monitors of the currently opened item.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private Listener listener;
    private SourceContext source;
    private Controller controller;

    public InfoBarController(SourceContext source, Controller controller) {
        this.source = source;
        this.controller = controller;
    };

    private void monitorUpload(StorageRecord record) {
        // The record id must be a Long; any other id type throws a ClassCastException.
        ItemInfo itemInfo = ItemInfo.of((Long)record.getId(), source);

        // Only PROGRESS events pass the filter. An error is logged and ends that monitor without
        // changing the shown state.
        subscriptions.add(TransferEventBus.Companion.getBus().getEventsFor(itemInfo)
                             .filter(transferEvent -> transferEvent.getEventType() == TransferEvent.Type.PROGRESS)
                             .observeOn(AndroidSchedulers.mainThread())
                             .subscribe(transferEvent -> onProgress(transferEvent.getProgress()), throwable -> Log.error("InfoBarController", "Something went wrong during upload monitoring", throwable)));
    }

    public void setListener(Listener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }


    public void showDefaultState() {
        notifyState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    public void showIdleState() {
        // Sends the same DEFAULT_STATE as showDefaultState.
        notifyState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    /**
     * Synchronizes on the instance, which is a different monitor from lock; notifyProgress then
     * also takes lock.
     */
    public synchronized void onProgress(Progress info) {

        // Tracing is checked for level 2 first, so the message string is built only when it will
        // be logged.
        if (Log.isLoggable(2)) {
            Log.trace("InfoBarController", "Progress notified: " + info);
        }

        notifyProgress(info);

    }

    public void onItemOpened(StorageRecord record, Context context) {
        // The state is resolved once when the item opens. Only UPLOADING or SAVING starts
        // monitoring, and each call to this method replaces the monitors of the previous item.
        subscriptions.clear();
        // A fresh resolver and battery controller are built for each opened item.
        final OpenItemScreen.OpenItemState state = createInfoBarView(context).getOpenItemState(record);
        if(OpenItemScreen.OpenItemState.UPLOADING.equals(state)){
            monitorUpload(record);
        } else if(OpenItemScreen.OpenItemState.SAVING.equals(state)){
            monitorDownload(record);
        }
        // The state is sent even when no monitor was started, after any monitor has been added.
        notifyState(state);
    }

    private void notifyProgress(Progress progress){
        synchronized (lock) {
            // With no listener set, the progress update is dropped.
            if (this.listener != null) {
                this.listener.onProgress(progress);
            }
        }
    }

    private void monitorDownload(StorageRecord record) {

        ItemInfo itemInfo = ItemInfo.of((Long)record.getId(), source);

        // Same pipeline as the upload monitor, but the events come from the DownloadMonitor
        // singleton.
        subscriptions.add(DownloadMonitor.getInstance().getTransferEventsFor(itemInfo)
                .filter(transferEvent -> transferEvent.getEventType() == TransferEvent.Type.PROGRESS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(transferEvent -> onProgress(transferEvent.getProgress()), throwable -> Log.error("InfoBarController", "Something went wrong during download monitoring", throwable)));

    }

    public void showRemoteItem() {
        notifyState(OpenItemScreen.OpenItemState.REMOTE_ITEM);
    }

    private BatteryLevelControllerI getBatteryLevelController(Context context) {
        // Uses the application context and the battery threshold from the customization.
        BatteryLevelControllerI batteryLevelController = BatteryLevelController.getInstance(
                context.getApplicationContext(),
                controller.customization.getBatteryThreshold());
        return batteryLevelController;
    }

    public void setSyncEnabled(boolean enabled) {
        synchronized (lock) {
            if(listener != null){
                listener.onSyncEnabledChanged(enabled);
            }
        }
    }

    public void updateForItem(boolean isPlaying, StorageRecord finalRecord) {
        // Only null records and pictures are affected: DEFAULT_STATE is sent only while playing,
        // and sync is disabled in both cases; other records change nothing.
        if (finalRecord == null || MediaMetadataUtils.isPicture(finalRecord)) {
            if (isPlaying) {
                notifyState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
            }
            setSyncEnabled(false);
        }
    }

    public void release() {
        // The check avoids disposing the composite a second time.
        if(subscriptions != null && !subscriptions.isDisposed()){
            subscriptions.dispose();
        }
    }

    public void notifyState(OpenItemScreen.OpenItemState state) {
        synchronized (lock) {
            if(this.listener != null){
                this.listener.onStateChanged(state);
            }
        }
    }

    private OpenItemStateResolver createInfoBarView(Context context) {
        BatteryLevelControllerI batteryLevelController = getBatteryLevelController(context);
        // One battery controller is shared by the forced upload store and the resolver; everything
        // else comes from the controller or process-wide instances.
        return new OpenItemStateResolver(controller, source, controller.getUploadManager(),
                controller.getDownloadManager(), NetworkStatusObserver.getInstance(),
                ConfigNetworkConstraintProvider.getInstance(),
                TransferControlRepository.Companion.obtain(controller.getNotifier()),
                TransferControlStore.getInstance(),
                ForcedUploadStore.getInstance(controller.getNotifier(), batteryLevelController),
                ForcedDownloadSettings.getInstance(), batteryLevelController);

    }

    /**
     * Callbacks run while the lock is held, on the thread that sent the notification.
     */
    public interface Listener {
       void onStateChanged(OpenItemScreen.OpenItemState itemState);

       void onProgress(Progress progress);

       void onSyncEnabledChanged(boolean syncEnabled);
    }
}
