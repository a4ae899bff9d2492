/*
 * Supplies the download-specific parts of a TransferService: a notification from
 * TransferNotificationManager, a transfer runner built by TransferComponentFactory with the
 * DownloadRetryWorker retry scheduler, a notification id and a log tag. getScheduler hands callers
 * a Startable from TransferServiceStarter for this service class.
 */
package com.gallavio.android.work.media.transfer.download;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.widget.notification.TransferNotificationManager;
import com.gallavio.android.widget.transfer.TransferComponentFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.Startable;
import com.gallavio.transfer.TransferRunner;
import com.gallavio.transfer.service.TransferService;
import com.gallavio.transfer.service.TransferServiceStarter;
import com.gallavio.util.NotificationProvider;

public class DownloadService extends TransferService {

    private final DownloadBinder binder = new DownloadBinder();

    private Controller getController() {
        // Fetched from the app singleton on every call rather than stored in a field.
        return AppInitializer.getInstance().getController();
    }

    public static Startable getScheduler(Context context) {
        return TransferServiceStarter.create(context, DownloadService.class);
    }

    @Override
    protected NotificationProvider getTransferSettings() {
        // The lambda defers building the notification until the provider is called, and each call
        // uses the current configuration.
        return () ->
                TransferNotificationManager.getInstance(this, getController().getConfiguration())
                        .getNotification();
    }

    @Override
    protected TransferRunner createTransfer() {
        return TransferComponentFactory.createDownloadEngine(getController(),
                this,
                DownloadRetryWorker.createRetryScheduler());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected int getNotificationId() {
        // Differs from UploadService's id, so the notifications of the two services do not replace
        // each other.
        return 4587775;
    }

    @Override
    protected String getLogTag() {
        return "DownloadService";
    }

    class DownloadBinder extends Binder {}
}
