/*
 * Supplies the upload-specific parts of a TransferService: a notification from
 * TransferNotificationManager2, and a transfer runner built by TransferComponentFactory with the
 * UploadRetryWorker retry scheduler and a MontageCurator. It also gives a notification id and a
 * log tag. getScheduler returns a Startable from TransferServiceStarter for this service class.
 */
package com.gallavio.android.work.media.transfer.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.widget.notification.TransferNotificationManager2;
import com.gallavio.android.widget.transfer.TransferComponentFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.Startable;
import com.gallavio.transfer.TransferRunner;
import com.gallavio.transfer.service.TransferService;
import com.gallavio.transfer.service.TransferServiceStarter;
import com.gallavio.util.NotificationProvider;

import app.montage.MontageCurator;

public class UploadService extends TransferService {

    private final UploadBinder binder = new UploadBinder();

    private Controller getController() {
        // Looked up from the app singleton on each call instead of being kept in a field.
        return AppInitializer.getInstance().getController();
    }

    public static Startable getScheduler(Context context) {
        return TransferServiceStarter.create(context, UploadService.class);
    }

    @Override
    protected NotificationProvider getTransferSettings() {
        // The notification is built only when the provider is invoked, using the configuration
        // current at that moment.
        return () ->
            TransferNotificationManager2.getInstance(this, getController().getConfiguration())
            .getNotification();
    }

    @Override
    protected TransferRunner createTransfer() {
        // A new MontageCurator bound to this service is created each time a transfer runner is
        // built, and it is passed to the upload engine.
        final MontageCurator montageCurator = new MontageCurator(this);
        return TransferComponentFactory.createUploadEngine(getController(),
                this,
                UploadRetryWorker.createRetryScheduler(),
                montageCurator);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected int getNotificationId() {
        // Differs from DownloadService's id, so the upload and download notifications do not
        // replace each other.
        return 987450;
    }

    @Override
    protected String getLogTag() {
        return "UploadService";
    }

    class UploadBinder extends Binder {}
}
