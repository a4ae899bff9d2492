/*
 * Runs one item upload as a transfer and turns the base task's outcome into a TransferResult.
 * execute loads the item and skips it when there is nothing to send. Otherwise it stores the
 * curation info and listens to interruptSignal only while the upload runs. It announces start and
 * end on the shared transfer bus and then maps errorCode. The upload callbacks report progress on
 * the same bus, using the size that setExpectedSize or onUploadStarted supplied. onInterrupted
 * cancels both the upload and the content validation and sets the flag that execute checks first.
 */
package com.gallavio.transfer.upload;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoSource;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.media.sapi.MediaRepository;
import com.gallavio.transfer.Transfer2;
import com.gallavio.transfer.TransferEventBus;
import com.gallavio.transfer.TransferResult;
import com.gallavio.upload.sapi.ItemUploader;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.FileTupleBuilder;
import com.gallavio.util.Progress;

import app.db.SourceContext;

import io.reactivex.Maybe;
import io.reactivex.disposables.Disposable;

/**
 * Uploads one item of a source and maps the outcome to a TransferResult. Signals from
 * interruptSignal interrupt it while it runs. The item's curation info goes up with its metadata,
 * and once the content is uploaded the content validator follows the server's validation of it.
 */
public class UploadTransfer extends ItemUploadTask implements Transfer2 {

    private final SourceContext sourceContext;
    private final boolean manual;
    /**
     * Subscribed to only for the length of one execute call and disposed in its finally block.
     */
    private final Maybe<Boolean> interruptSignal;
    private final CurationInfoSource curationInfoSource;
    private final ContentValidator contentValidator;
    /**
     * The shared bus from TransferEventBus; every notification names the item through ItemInfo.of
     * with its id and source.
     */
    private final TransferEventBus<ItemInfo> uploadsMonitor;
    /**
     * Written by the interrupt callback and read by execute after run returns.
     */
    private boolean interrupted;
    private long size;

    public UploadTransfer(long itemId,
                          int refreshableId,
                          boolean manual,
                          Controller controller,
                          Maybe<Boolean> interruptSignal,
                          CurationInfoSource curationInfoSource,
                          ContentValidator contentValidator,
                          ItemUploader uploadClient,
                          MediaRepository mediaSapi) {
        // Resolves the source from its id through the controller's content store and hands it to
        // the private constructor.
        this(itemId, controller.getContentStore().getSourceById(refreshableId), manual, controller,
                interruptSignal, curationInfoSource, contentValidator, uploadClient, mediaSapi);
    }

    private UploadTransfer(long itemId,
                           SourceContext sourceContext,
                           boolean manual,
                           Controller controller,
                           Maybe<Boolean> interruptSignal,
                           CurationInfoSource curationInfoSource,
                           ContentValidator contentValidator,
                           ItemUploader uploadClient,
                           MediaRepository mediaSapi) {
        // The base task gets the source's table and data table, so it reads and writes this item
        // in its own source.
        super(itemId, sourceContext.getTable(), sourceContext.getDataTable(), uploadClient, mediaSapi, controller);
        this.sourceContext = sourceContext;
        this.manual = manual;
        this.interruptSignal = interruptSignal;
        this.curationInfoSource = curationInfoSource;
        this.contentValidator = contentValidator;
        this.uploadsMonitor = TransferEventBus.Companion.getBus();
        this.interrupted = false;
        // -1 means the size is unknown until the upload starts or setExpectedSize provides it.
        this.size = -1L;
        // The source's sync configuration is set on the base task before any upload can run.
        this.setSyncSource(sourceContext.getSyncConfig());
    }

    /**
     * An earlier known size survives a later -1: after setExpectedSize(5000), onUploadStarted(-1)
     * still reports a total of 5000.
     */
    @Override
    public void setExpectedSize(long expectedSize) {
        // An expected size of -1 keeps the size already known.
        if (expectedSize != -1L) {
            size = expectedSize;
        }
    }

    @Override
    public TransferResult execute() {
        StorageRecord item = loadItem();
        // An item that is gone, or whose content is on the server and unchanged since, needs no upload.
        if (item == null || MediaMetadataUtils.isContentUploaded(item) && !FileTupleBuilder.isDirtyContent(item)) {
            return TransferResult.NOT_REQUIRED;
        }
        // Curation info is stored under the item id before the upload starts, so it is in the
        // table when the metadata goes up.
        curationInfoSource.getCurationInfo(item).ifPresent(info ->
                CurationInfoSource.CurationInfoUtil.storeCurationInfo(getItemId(), table, info));

        // Any value emitted from here on, until the dispose call in the finally block, interrupts
        // the upload.
        Disposable subscription = interruptSignal.subscribe(this::onInterrupted, DisposableUtils.LOG_ERROR);
        try {
            uploadsMonitor.notifyStart(ItemInfo.of(getItemId(), sourceContext));
            postStartMessage();
            // run is the base task's work; its outcome is read afterwards from errorCode in
            // toResult.
            run();
        } finally {
            // The finally block ends the item on the bus, posts the result message and drops the
            // interrupt subscription even when run throws.
            uploadsMonitor.notifyEnd(ItemInfo.of(getItemId(), sourceContext));
            postResultMessage();
            subscription.dispose();
        }

        // An interrupt wins over whatever errorCode holds, since cancelling may leave any code
        // behind.
        if (interrupted) {
            return TransferResult.INTERRUPTED;
        }
        return toResult();
    }

    private TransferResult toResult() {
        // -1 is the only code treated as success; each listed code has its own result, and any
        // other value gives FAILED.
        switch (errorCode) {
            case -1:
                // The analytics event is logged only for a successful upload.
                trackUpload();
                // The item is read again after the upload so the validator works on the stored
                // state; a row that is gone by now skips validation but still counts as SUCCESS.
                StorageRecord uploaded = loadItem();
                if (uploaded != null) {
                    contentValidator.handle(uploaded, sourceContext);
                    uploadsMonitor.notifyEnd(ItemInfo.of(getItemId(), sourceContext));
                }
                return TransferResult.SUCCESS;
            case 1002:
                return TransferResult.STORAGE_FULL;
            case 1012:
                return TransferResult.MANDATORY_EMAIL_NOT_SET;
            case 1013:
                return TransferResult.TERMS_AND_CONDITION_NOT_ACCEPTED;
            case 1016:
                return TransferResult.NOT_RECOVERABLE_ERROR;
            case 1014:
            case 1015:
                // A twin already on the server, or an empty item: the item was dropped from the
                // upload and is not scheduled again.
                return TransferResult.NOT_REQUIRED;
            case 1004:
                return TransferResult.INTERRUPTED;
            default:
                return TransferResult.FAILED;
        }
    }

    private void trackUpload() {
        AnalyticsExtras extras = new AnalyticsExtras();
        // The manual flag is used only to choose the upload mode reported to analytics.
        extras.setValue(ExtraKey.UPLOAD_MODE, manual ? ExtraValue.UPLOAD_MANUAL : ExtraValue.UPLOAD_AUTO);
        AnalyticsRegistry.monitor.logEventWithExtras(Event.UPLOAD, extras);
    }

    @Override
    public void onUploadStarted(long totalSize) {
        setExpectedSize(totalSize);
        // The first progress report is 0 out of the total that this call may have just set.
        uploadsMonitor.notifyProgress(ItemInfo.of(getItemId(), sourceContext), new Progress(0L, size));
    }

    @Override
    public void onUploadProgress(long bytesSent) {
        // The total is -1 when the size is unknown.
        uploadsMonitor.notifyProgress(ItemInfo.of(getItemId(), sourceContext), new Progress(bytesSent, size));
    }

    @Override
    public void onUploadEnded() {
        // Reports the full size as sent; when the size is still -1, both values are -1.
        uploadsMonitor.notifyProgress(ItemInfo.of(getItemId(), sourceContext), new Progress(size, size));
    }

    private void onInterrupted(boolean value) {
        // The emitted value is ignored: true and false both cancel the upload and the content
        // validation.
        cancel2();
        contentValidator.cancel();
        // The flag is set after cancellation, and execute reads it once the upload returns.
        interrupted = true;
    }
}
