/*
 * Uploads one locally stored media item to the server as a task. run() wraps doUpload() in a bus
 * watcher that cancels the task when the item's row is deleted, and turns success into error code
 * -1. doUpload() first calls saveMetadata(), which checks restrictions, size, quota and server
 * twins and then creates or updates the item on the server to obtain its guid. It then asks the
 * server how many content bytes it already holds and resumes, skips or restarts the transfer
 * through uploadContent(). Outcomes are written back to the item's row and published through the
 * status dispatcher and bus messages, with errorCode and contentStatus carrying results between
 * steps.
 */
package com.gallavio.client.engine;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.account.Quota;
import com.gallavio.client.account.QuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.controller.UploadStatusHolder;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaRepository;
import com.gallavio.sapi.SAPIException;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapi.exceptions.ServiceUnavailableException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.upload.model.ClientProperty;
import com.gallavio.upload.model.ICancelableUpload;
import com.gallavio.upload.model.UploadCanceledException;
import com.gallavio.upload.model.UploadResult;
import com.gallavio.upload.model.UploadStatus;
import com.gallavio.upload.sapi.ItemUploader;
import com.gallavio.upload.sapi.UploadClient;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LocalFile;
import com.gallavio.util.StringUtils;
import com.gallavio.util.Version;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Subclasses supply the ItemTask parts. This class keeps the mutable errorCode and contentStatus
 * fields, which each step of a run overwrites, and postResultMessage() and cancel() report
 * whatever those fields hold when they are called.
 */
public abstract class ItemUploadTask extends ItemTask implements SapiHandler.TaskListener {

    /**
     * Used for three server calls: createItemOnServer() takes its guid from getItemSize(),
     * getPartialUploadSize() uses getRemoteSize(), and uploadContent() streams through
     * startUpload().
     */
    private final ItemUploader sapiUploadClient;
    /**
     * Created once per task and called by updateItemUploadStatus() after every successful run.
     */
    private final ItemUploadStatusDispatcher statusUpdater;
    /**
     * Used only for the twin lookup in saveMetadata().
     */
    private final MediaRepository mediaSapi;
    /**
     * Result of the last run: run() resets it to 1000, failure paths overwrite it, and success
     * sets -1. 1004 marks a cancellation and 1002 a quota shortage, as isQuotaExceeded() and
     * postResultMessage() read it.
     */
    protected int errorCode;
    /**
     * Taken from the controller in the constructor. In this class metadataTable is only passed on
     * to the status dispatcher.
     */
    protected Configuration configuration;
    protected Controller controller;
    protected Table metadataTable;

    // Used to cancel upload when cancel2() is called
    private ICancelableUpload cancelableUpload = null;

    // Info returned by the server for the last uploaded content
    private UploadInfo uploadInfo;

    /**
     * The controller must not be null, because its configuration is read at once. The task starts
     * uncancelled with content status 0.
     */
    public ItemUploadTask(Long id, Table table, Table metadataTable, ItemUploader sapiUploadClient, MediaRepository mediaSapi, Controller controller) {
        super(id, table);
        this.metadataTable = metadataTable;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.cancelled = false;
        this.contentStatus = 0L;
        this.statusUpdater = new ItemUploadStatusDispatcher();
        this.sapiUploadClient = sapiUploadClient;
        this.mediaSapi = mediaSapi;
    }

    private void deleteCachedFileAfterUpload() {
        deleteCachedFile();
    }

    /**
     * Deletes the item's row. It is used when the content is empty, unreadable or already present
     * on the server as a twin. A failure is only logged, and callers cancel the task either way.
     */
    private void removeFromDigitalLife() {
        AppLogger.info(TAG_LOG, () -> "Removing item from digital life");
        // Remove the item
        try {
            table.open();
            table.delete(itemId);
        } catch (IOException e) {
            AppLogger.debug(TAG_LOG,() -> "Failed to remove item from digital life", e);
        }
    }

    /**
     * Builds a capability view from the controller on every call; the twin check and the version
     * check both go through it.
     */
    private ServerCaps getServerCaps() {
        return ServerCaps.of(controller);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Stores upload_content_status 1 before a fresh transfer. A later run then sees the item as
     * partially uploaded and, if it is not dirty, skips the metadata save and asks the server how
     * far the transfer got. Errors are logged and ignored.
     */
    private void markPartiallyUploaded() {
        AppLogger.trace(TAG_LOG,  () -> "setItemPartiallyUploaded");
        try {
            table.open();
            StorageRecord item = table.newRecord(itemId);
            item.setLong(table.getColumnIndex("upload_content_status"), 1L);
            table.update(item);
        } catch (Exception e) {
            AppLogger.debug(TAG_LOG, () -> "Cannot update item metadata", e);
        }
    }

    /**
     * Runs one full upload and returns true only when the content reached the server or no content
     * transfer was needed. The order matters: metadata is saved first because the transfer needs
     * the server guid, the row is reloaded to read that guid, and only then is the remote size
     * asked for. Failures leave their reason in errorCode.
     */
    private boolean doUpload() {
        AppLogger.trace(TAG_LOG, () -> "upload");

        // Checked before any table or network work, so a task cancelled while it waited does
        // nothing.
        if (cancelled) {
            AppLogger.info(TAG_LOG, () -> "Upload got cancelled");
            errorCode = 1004;
            return false;
        }

        StorageRecord item;

        // No errorCode is set here, so run()'s default of 1000 is reported.
        if (configuration.isCredCheckPending()) {
            AppLogger.info(TAG_LOG, () -> "User is not logged in, giving up");
            return false;
        }

        String itemPath = "";
        String itemUri = null;
        String fileName = "";
        String mime = "application/octet-stream";
        String guid = null;
        String mediaType = "";

        long size = 0;

        try {
            item = loadItem();
            if (item == null) {
                AppLogger.info(TAG_LOG,() -> "null item, cannot proceed with download");
                return false;
            }

            // saveMetadata() may set errorCode, cancel the task or delete the row. A KO result
            // keeps whatever code it set, and NO_UPLOAD counts as success because only metadata
            // had to change.
            SaveMetadataResult saveMetadataResult = saveMetadata(item);
            // Metadata are saved, now the content can be uploaded
            if (saveMetadataResult.equals(SaveMetadataResult.NO_UPLOAD)) {
                AppLogger.trace(TAG_LOG, () -> "No need to continue upload");
                return true;
            } else if (saveMetadataResult.equals(SaveMetadataResult.KO)) {
                AppLogger.trace(TAG_LOG, () -> "Save metadata failed");
                return false;
            }
            // Reloaded because saveMetadata() may have just written a new guid and new flags into
            // the row, which makes the earlier copy stale.
            item = loadItem();
            if (item == null) {
                AppLogger.info(TAG_LOG,() -> "null item after reload, cannot proceed with download");
                return false;
            }

            // Without a guid the row is invalidated, so the next saveMetadata() takes the creation
            // path again, and this attempt stops with code 1005.
            guid = item.getText(item.getColumnIndex("guid"));
            if (StringUtils.isBlank(guid)) {
                AppLogger.error(TAG_LOG, () -> "Cannot upload without a valid guid, invalidating item");
                invalidateItem();
                errorCode = 1005;
                return false;
            }

            // The name is required, plus at least one of item_path or item_uri; openItemStream()
            // tries the uri first and falls back to the path.
            boolean parametersOK = true;
            int nameIdx = table.getColumnIndex("name");
            int mediaTypeIdx = table.getColumnIndex("media_type");
            int pathIdx = table.getColumnIndex("item_path");
            int itemUriIdx = table.getColumnIndex("item_uri");

            int contentStatusIdx = table.getColumnIndex("upload_content_status");
            if (item.isNull(nameIdx)) {
                parametersOK = false;
                AppLogger.error(TAG_LOG,() -> "File name is undefined");
            } else if (item.isNull(pathIdx) && item.isNull(itemUriIdx)) {
                // Either the local path or the uri is needed to read the content
                parametersOK = false;
                AppLogger.error(TAG_LOG,"Item path or uri is undefined uri:" + item.isNull(itemUriIdx) + " path:" + item.isNull(pathIdx));
            }
            if (!parametersOK) {
                AppLogger.error(TAG_LOG,() -> "Cannot find all necessary information to upload item " + itemId);
                return false;
            }

            // Uses the same size source as saveMetadata(). Returning here, outside the retry loop
            // and its finally block, keeps code 1015 from being replaced by the cancellation code
            // that cancel2() would otherwise lead to.
            size = getItemSize(item);
            if (size == 0) {
                AppLogger.info(TAG_LOG,() -> "Cannot upload Item with 0 size");
                errorCode = 1015;
                removeFromDigitalLife();
                cancel2();
                return false;
            }

            // Only a starting value. The branches below normally replace it with 4, 1 or the code
            // derived from the server's reply.
            contentStatus = item.getLong(contentStatusIdx);

            //get mime type
            if (!item.isNull(table.getColumnIndex("mime"))) {
                // A null mime column keeps the generic default set above.
                mime = item.getString(table.getColumnIndex("mime"));
            }

            fileName = item.getString(nameIdx);
            mediaType = item.getString(mediaTypeIdx);
            //This is the path of the file on the sd card
            //if the item has been downloaded then there is not
            //the path but there is the uri
            itemPath = item.getString(pathIdx);

            if (!item.isNull(itemUriIdx)) {
                itemUri  = item.getString(itemUriIdx);
            }
        } catch (Exception ex) {
            // Any exception while loading or reading the row ends the attempt without changing
            // errorCode.
            AppLogger.debug(TAG_LOG, () -> "Cannot query metadata table", ex);
            return false;
        }

        // Checked again because the metadata step makes network calls, and the deletion watcher
        // may have cancelled the task in the meantime.
        if (cancelled) {
            AppLogger.info(TAG_LOG, () -> "Upload got cancelled");
            errorCode = 1004;
            return false;
        }

        // Retry state for temporary failures: at most three transfer attempts, waiting 1 s after
        // the first failure and 2 s after the second. The third failure gives up.
        int sleepSeconds = 1;
        int attempts = 0;

        while (true) {
            boolean uploaded = false;

            try {
                long partialSize;
                try {
                    // Asked on every pass, so a retry resumes from what the server already holds.
                    // A not-found reply invalidates the row and stops without retry. Any other
                    // lookup failure comes back as 0, which leads to a fresh upload.
                    partialSize = getPartialUploadSize(mediaType, guid, size, fileName, mime);
                } catch (SapiHandler.ItemNotFoundException ex) {
                    AppLogger.error(TAG_LOG,() -> "Item was not found, invalidating");
                    invalidateItem();
                    errorCode = 1005;
                    return false;
                }

                boolean partialUploaded;
                // For a 1000-byte item, a remote size of 400 resumes at byte 400. A size of 1000
                // means the server already has everything, so status 4 is set and nothing is sent.
                // A size of 0, or any value above 1000, restarts from byte 0.
                if (partialSize > 0 && partialSize < size) {
                    AppLogger.debug(TAG_LOG, () -> "Item is partially uploaded, resuming it");
                    uploadInfo = resumeUpload(itemPath, itemUri, guid, size, fileName, mime, partialSize, mediaType);
                    partialUploaded = true;
                } else if (partialSize == size) {
                    AppLogger.debug(TAG_LOG, () -> "Item is completely uploaded, no need to resume it");
                    contentStatus = 4L;
                    partialUploaded = true;
                } else {
                    partialUploaded = false;
                }
                if (!partialUploaded) {
                    long itemSize = size;
                    AppLogger.debug(TAG_LOG, () -> "Item is not partially uploaded, start from scratch with size:" + itemSize);
                    // The row is marked before the transfer, so a later run treats an interrupted
                    // transfer as resumable.
                    markPartiallyUploaded();
                    contentStatus = 1L;
                    uploadInfo = startUpload(itemPath, itemUri, guid, size, fileName, mime, mediaType);
                    // Logged only for fresh transfers, not for resumed or already complete ones.
                    AnalyticsRegistry.monitor.logEvent(Event.USER_ACTIVITY);
                }
                // Reached whenever no exception was thrown, even when the returned UploadInfo is
                // null. That happens for MED-1021, or when the stream could not be opened; in the
                // second case the task was already cancelled, so the finally block turns it into a
                // failure.
                uploaded = true;
                // Item is deleted only if the upload is really completed
                deleteCachedFileAfterUpload();
            } catch (UploadCanceledException ex) {
                // A cancellation raised by the upload client during streaming; never retried.
                AppLogger.debug(TAG_LOG, () -> "Upload cancelled", ex);
                errorCode = 1004;
                return false;
            } catch (PaymentRequiredException ex) {
                // A payment-required error is never retried and reports 1003.
                AppLogger.debug(TAG_LOG, () -> "Payment required", ex);
                errorCode = 1003;
                return false;
            } catch (UploadException ex) {
                // Temporary failures are retried unless toUploadException() or the HTTP handling
                // in uploadContent() marked them as permanent.
                AppLogger.debug(TAG_LOG, () -> "Cannot upload item", ex);

                // Check if we have to retry or not
                if (attempts < 2 && !ex.getDontRetry()) {
                    // Sleep some seconds
                    try {
                        Thread.sleep(sleepSeconds * 1000);
                    } catch (Exception ex2) {}

                    // Double the time to wait before the next attempt
                    sleepSeconds *= 2;
                } else {
                    AppLogger.debug(TAG_LOG, () -> "Cannot upload item, giving up", ex);
                    // Codes 1010 and 1005, set by toUploadException() when it invalidates the row,
                    // are kept. Anything else becomes the generic 1001, which the cause checks
                    // below can refine.
                    if (this.errorCode != 1010 &&
                        this.errorCode != 1005) {
                        errorCode = 1001;
                    }

                    // If is HttpErrorException the root cause of the exception set the corresponding error code
                    if (ex.getCause() != null && ex.getCause() instanceof HttpErrorException) {
                        // Only permanent UploadExceptions built from an HTTP error carry it as
                        // their cause, so the terms, e-mail and server-error cases map to 1013,
                        // 1012 and 1016 here.
                        HttpErrorException httpException = (HttpErrorException)ex.getCause();
                        if(httpException.isMandatoryTermsAndConditionNotAcceptedError()) {
                            this.errorCode = 1013;
                        } else if(httpException.isMandatoryEMailNotSetError()) {
                            this.errorCode = 1012;
                        } else if (httpException.getCode() == 500) {
                            this.errorCode = 1016;
                        }
                    }
                    return false;
                }
            } catch (IOException ex) {
                AppLogger.debug(TAG_LOG, () -> "Cannot upload item, giving up", ex);

                // If file is broken or not readable, invalidate it and go on
                String exMessage = ex.getMessage();
                // A low-level read error on the source means the content itself cannot be read, so
                // the row is invalidated and 1005 is reported. Other I/O errors report 1001.
                // Neither case is retried.
                if (exMessage != null && exMessage.contains("read failed: EIO (I/O error)")) {
                    AppLogger.error(TAG_LOG, () -> "Invalidated item due to reading error");
                    invalidateItem();
                    errorCode = 1005;
                } else {
                    errorCode = 1001;
                }
                return false;
            } catch (Throwable ex) {
                AppLogger.debug(TAG_LOG, () -> "Cannot upload item, giving up", ex);
                return false;
            } finally {
                // A cancellation always wins over the outcome of the attempt
                if (cancelled) {
                    // Because this break is in a finally block, it discards any pending return
                    // from the try or catch blocks. Even a completed transfer then ends as a
                    // failure with 1004, and the row's content status is not updated.
                    if (AppLogger.isLoggable(1)) {
                        AppLogger.info(TAG_LOG, () -> "Upload got cancelled");
                    }
                    errorCode = 1004;
                    break;
                }
            }

            // Incremented only when a failure falls through to another pass, since every other
            // path has already returned or broken out.
            attempts++;
            // On success the row gets the final content status, server timestamp and etag, and the
            // new status is dispatched.
            if (uploaded) {
                // Upload of this type went well, update the item and quit
                updateItemUploadStatus(contentStatus);
                return true;
            }
        }
        // Reached only through the cancellation break above.
        return false;
    }

    /**
     * doUpload() treats NO_UPLOAD as success and KO as failure, without touching errorCode itself.
     */
    private enum SaveMetadataResult {
        OK,
        KO,
        NO_UPLOAD
    }

    /**
     *
     * @return OK if the content must be uploaded, NO_UPLOAD if nothing else is needed, KO in case of error
     */
    private SaveMetadataResult saveMetadata(StorageRecord item) {
        // When isBlockedByMissingTermsOrEmail() is true, the local restriction check is skipped.
        // The early KO returns for restriction, cancellation or a null item set no errorCode.
        try {
            if (!isBlockedByMissingTermsOrEmail()) {
                if (isUploadRestricted()) {
                    return SaveMetadataResult.KO;
                }
            }

            if (isCancelled()) {
                return SaveMetadataResult.KO;
            }

            if (item == null) {
                return SaveMetadataResult.KO;
            }

            AppLogger.info(TAG_LOG,() -> "Saving item metadata");

            // Check if the item is dirty
            boolean dirty = false;
            // A blank guid sends the item down the creation path below.
            String guid = MediaMetadataUtils.getStringValue("guid", item);

            int dirtyIdx = item.getColumnIndex("dirty");
            Long isDirty = item.getLong(dirtyIdx);
            if(isDirty == 1L) {
                dirty = true;
            }
            boolean dirtyContent = false;

            int dirtyContentIdx = item.getColumnIndex("dirty_content");
            Long isDirtyContent = item.getLong(dirtyContentIdx);
            if(isDirtyContent == 1L) {
                dirtyContent = true;
            }

            // The rules, in order: with a guid, a row that is partially uploaded and not dirty
            // skips the save; with a guid and neither flag set, the save is also skipped; any
            // other case with a guid goes to an update. With no guid a creation is forced and
            // dirtyContent is cleared, because createItem alone then requests the content upload.
            boolean createItem = false;
            if(StringUtils.isNotBlank(guid)) {
                if(isPartiallyUploaded(item) && !dirty) {
                    AppLogger.info(TAG_LOG, () -> "Item is partially uploaded and was not changed, no need to save metadata");
                    return SaveMetadataResult.OK;
                }
                if(!dirty && !dirtyContent) {
                    AppLogger.info(TAG_LOG, () -> "GUID is already defined for this item, no need to save metadata");
                    return SaveMetadataResult.OK;
                }
            } else {
                dirtyContent = false;
                createItem = true;
            }

            // Check for quota
            long size = getItemSize(item);
            // Zero size is caught here too, before the quota and twin checks, with the same 1015
            // code and row removal as in doUpload().
            if(size == 0) {
                AppLogger.info(TAG_LOG,() -> "Item with 0 size, cancelling upload");
                errorCode = 1015;
                removeFromDigitalLife();
                cancel2();
                return SaveMetadataResult.KO;
            }

            // Quota is only checked for new items. If sync_status is already 2, a repeated
            // shortage cancels the task. Otherwise the row is set to status 2 and this run fails.
            // Both paths report 1002.
            if(createItem && !hasQuotaFor(size)) {
                Long status = item.getNullableLong(item.getColumnIndex("sync_status"));
                if (status != null && status == 2) {
                    // Item already excluded from upload
                    AppLogger.info(TAG_LOG,() -> "Quota already exceeded for this item and there is still not enough space, cancelling");
                    cancel2();
                    errorCode = 1002;
                    return SaveMetadataResult.KO;
                }
                AppLogger.info(TAG_LOG,() -> "Quota exceeded");
                errorCode = 1002;
                applyItemStatus(2, null, true); // 2 means not to be uploaded
                return SaveMetadataResult.KO;
            }

            // Push all information back in the upload client
            String name = item.getString(item.getColumnIndex("name"));
            String mediaType = item.getString(item.getColumnIndex("media_type"));
            String mime = "application/octet-stream";

            int mimeIdx = item.getColumnIndex("mime");
            if (!item.isNull(mimeIdx)) {
                mime = item.getString(mimeIdx);
            }

            // Dates and the favorite flag are sent as stored. An item counts as a favorite only
            // when the value is exactly 1, and a null column reads as 0.
            long creationDateValue = item.getLong(item.getColumnIndex("creation_date"));
            long modificationDateValue = item.getLong(item.getColumnIndex("modification_date"));
            Long favoriteValue = item.getLongOrDefault(item.getColumnIndex("favorite"), 0L);
            boolean isFavorite = favoriteValue.equals(1L);

            // Twin detection, we need to ensure that it is still a creation
            if(createItem) {

                try {
                    boolean thereAreTwins = false;
                    // The twin lookup runs only when the server reports the feature, using the
                    // newer call when its second version is enabled. Any twin returned removes the
                    // row and cancels the task with code 1014.
                    if (getServerCaps().isEnabled(ServerCaps.Feature.TWIN_DETECTION)) {
                        if (getServerCaps().isEnabled(ServerCaps.Feature.TWIN_DETECTION_V2)) {
                            thereAreTwins = !mediaSapi.getTwins(size, name, mediaType).blockingGet().isEmpty();
                        } else {
                            thereAreTwins = !mediaSapi.getTwinsCompat(size, name, mediaType).blockingGet().isEmpty();
                        }
                    }
                    if (thereAreTwins) {
                        AppLogger.info(TAG_LOG, () -> "Twin found on server, cancelling upload");
                        errorCode = 1014;
                        removeFromDigitalLife();
                        cancel2();
                        return SaveMetadataResult.KO;
                    }
                } catch (UnknownSapiVersionException e) {
                    // Unknown server capabilities stop the save with KO and no errorCode set.
                    AppLogger.debug(TAG_LOG, () -> "Cannot perform twin detection due to unknown SAPI version, aborting upload", e);
                    // Stop if server capabilities are unknown
                    return SaveMetadataResult.KO;
                } catch (Throwable error) {
                    // blockingGet() wraps checked errors in a RuntimeException, so the cause is
                    // inspected. An unavailable service or an unsupported call lets the upload go
                    // on without a twin check. Any other error is rethrown to the handlers at the
                    // end of this method.
                    if (error.getCause() instanceof ServiceUnavailableException) {
                        AppLogger.info(TAG_LOG, () -> "Cannot perform twin detection due to service unavailable, go on with upload");
                    } else if (error.getCause() instanceof NotSupportedCallException) {
                        AppLogger.info(TAG_LOG, () -> "Cannot perform twin detection due to not supported call, go on with upload");
                    } else {
                        throw error;
                    }
                }
            }

            // Client properties are stored as text and parsed here; a null column sends an empty
            // list.
            int clientPropertiesIdx = item.getColumnIndex("client_properties");
            ClientProperty[] properties = new ClientProperty[] {};

            if (!item.isNull(clientPropertiesIdx)) {
                String clientProperties = item.getString(clientPropertiesIdx);
                properties = ClientPropertyParser.parse(clientProperties);
            }

            Item newItem = UploadClient.Companion.createItem(Item.MediaType.from(mediaType), name,
                    creationDateValue, modificationDateValue, mime, size, -1,
                    isFavorite, Arrays.asList(properties), null
            );

            // A stored guid must be a decimal number, because Long.parseLong() throws otherwise.
            // That exception ends in the last handler with code 1000.
            if(StringUtils.isNotBlank(guid)) {
                newItem.setGuid(Long.parseLong(guid));
            }

            // Create the item on the server to get a valid guid
            Long guidValue = createItemOnServer(newItem);
            // A cancellation during the server call, or a null guid, falls through to code 1004.
            // Otherwise the row stores the returned guid with sync_status 0, dirty 0 and
            // synchronized 1, plus content status 3 when content must follow. A change to metadata
            // only returns NO_UPLOAD.
            if(!isCancelled() && guidValue != null) {
                // In case we have to retry a metadata upload, is possible that
                // there is still the upload to complete. check for the dirtyContent
                // flag
                String newGuid = String.valueOf(guidValue);
                applyItemStatus(0, newGuid, createItem || dirtyContent);
                if(createItem || dirtyContent) {
                    return SaveMetadataResult.OK;
                }
                return SaveMetadataResult.NO_UPLOAD;
            }
            this.errorCode = 1004;
        } catch (PaymentRequiredException ex) {
            AppLogger.debug(TAG_LOG, () -> "Item upload failed", ex);
            this.errorCode = 1003;
        } catch (SAPIException ex) {
            AppLogger.debug(TAG_LOG, () -> "Item upload failed", ex);
            handleSapiError(ex);
        } catch (HttpErrorException ex) {
            AppLogger.debug(TAG_LOG, () -> "Item upload failed", ex);
            // Connection and bad-request codes map to 1001, terms and e-mail errors to 1013 and
            // 1012, and a 500 to 1016. Other HTTP codes leave errorCode unchanged.
            if ("NO_CONNECTION".equals(String.valueOf(ex.getCode())) || "HTTP-400".equals(String.valueOf(ex.getCode()))){
                this.errorCode = 1001;
            } else if(ex.isMandatoryTermsAndConditionNotAcceptedError()) {
                AppLogger.error(TAG_LOG, () -> "Mandatory Terms&Condition not accepted error during upload savemetadata");
                this.errorCode = 1013;
            } else if(ex.isMandatoryEMailNotSetError()) {
                AppLogger.error(TAG_LOG, () -> "Mandatory Email not set error during upload savemetadata");
                this.errorCode = 1012;
            } else if (ex.getCode() == 500) {
                AppLogger.error(TAG_LOG, () -> "Not recoverable error");
                this.errorCode = 1016;
            }
        } catch (IOException ex) {
            AppLogger.debug(TAG_LOG, () -> "Item upload failed", ex);
            this.errorCode = 1001;
        } catch (Throwable ex) {
            AppLogger.debug(TAG_LOG, () -> "Item upload failed", ex);
            // Errors rethrown from the twin check arrive wrapped, so a wrapped HTTP 500 still maps
            // to 1016. Everything else reports 1000.
            if (ex.getCause() instanceof  HttpErrorException && ((HttpErrorException) ex.getCause()).getCode() == 500) {
                AppLogger.debug(TAG_LOG, () -> "Not recoverable error", ex.getCause());
                errorCode = 1016;
            } else {
                this.errorCode = 1000;
            }
        }
        return SaveMetadataResult.KO;
    }

    /**
     * Resets the row so the item is treated as new: both dirty flags set, synchronized 0, content
     * status 3 and an empty guid, which sends the next saveMetadata() down the creation path. The
     * table is closed afterwards whether or not the update succeeded.
     */
    private void invalidateItem() {
        try {
            table.open();
            StorageRecord item = table.newRecord(itemId);

            item.setLong(table.getColumnIndex("dirty"), 1L);
            item.setLong(table.getColumnIndex("dirty_content"), 1L);
            item.setLong(table.getColumnIndex("synchronized"), 0L);
            item.setLong(table.getColumnIndex("upload_content_status"), 3L);
            item.setValue(table.getColumnIndex("guid"), "");

            table.update(item);
        } catch (Exception e) {
            AppLogger.debug(TAG_LOG, () -> "Cannot invalidate item", e);
        }
        finally {
            try {
                table.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns true if any one of the build checks on fingerprint, model, manufacturer, brand with
     * device, or product matches. getItemSize() uses it to decide whether to measure the content
     * stream.
     */
    public static boolean isEmulator() {
        boolean isEmulator = Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk".equals(Build.PRODUCT);
        return isEmulator;
    }

    /**
     * Consulted only while an e-mail request is pending, and then returns the customization's
     * isUploadAllowed() value as it is. Otherwise it returns false.
     */
    private boolean isUploadRestricted() {
        if (configuration.isEmailRequestPending()) {
            return controller.getCustomization().isUploadAllowed();
        }
        return false;
    }

    private boolean isBlockedByMissingTermsOrEmail() {
        try {
            final Version sapiVersion = getServerCaps().getSapiVersion();
            if (sapiVersion.compareTo(Version.parse("24.0.0.18")) >= 0
                    && sapiVersion.compareTo(Version.parse("25.0.0")) < 0) {
                return true;
            }

            if (sapiVersion.compareTo(Version.parse("25.0.0.7")) >= 0) {
                return true;
            }
        } catch (UnknownSapiVersionException e) {
            AppLogger.error(TAG_LOG,() -> "Unknown sapi version: isServerBlocksUploadDueToMissingTermsOrEmail returns false");
        }

        return false;
    }

    /**
     * Takes the size refreshed from storage. On an emulator with a uri, it measures the content
     * stream instead, passing the stored size along. A result of zero makes both callers drop the
     * item.
     */
    protected long getItemSize(StorageRecord item) {
        long streamSize = MediaMetadataUtils.refreshSize(item, table);
        long metadataSize = streamSize;
        AppLogger.info(TAG_LOG, () -> "Item size from metadata :" + metadataSize);
        if(isEmulator() && !item.isNull(table.getColumnIndex("item_uri"))) {
            String uri = item.getString(table.getColumnIndex("item_uri"));
            streamSize = MediaMetadataUtils.getStreamSize(configuration.getContext(), uri, streamSize);
            long sizeFromStream = streamSize;
            AppLogger.info(TAG_LOG, () -> "Item size from stream :" + sizeFromStream);
        }
        return streamSize;
    }

    /**
     * Refreshes the quota from the server and falls back to the saved copy on any error.
     * Unlimited, negative or overdrawn quotas count as enough. Otherwise the size is reserved in
     * the saved copy when it fits: with quota 1000, used 900 and size 50, 100 bytes are available,
     * so used 950 is saved and true returned. A size of 200 returns false and saves nothing.
     */
    protected boolean hasQuotaFor(long size) {
        QuotaHandler accountHelper = createAccountHelper();
        Quota quota = null;
        try {
            quota = accountHelper.refreshQuota();
        } catch (Exception e) {
            AppLogger.debug(TAG_LOG,() -> "Error getting the account quota from server: going to use the latest saved into configuration", e);
            quota = accountHelper.loadQuota();
        }
        if(quota.isUnlimited()) {
            return true;
        }
        if(quota.getUsed() < 0 || quota.getQuota() < 0) {
            AppLogger.info(TAG_LOG,() -> "quota seems not valid or unlimited, assuming we simply don't have the information");
            AnalyticsRegistry.monitor.logEvent(Event.QUOTA_NOT_VALID);
            // Quota seems not valid or unlimited
            return true;
        }
        long available = quota.getQuota() - quota.getUsed();
        if(available < 0) {
            return true;
        }
        if(available >= size) {
            accountHelper.saveQuota(new Quota(quota.getQuota(), quota.getUsed() + size, quota.getSoftDeleted(), quota.isUnlimited()));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the flag once and, under the shared lock, cancels the transfer in progress if one was
     * started. Later calls do nothing. doUpload() reads the flag between steps and in its finally
     * block.
     */
    public void cancel2() {
        if (!cancelled){
            cancelled = true;

            synchronized (lock) {
                AppLogger.debug(TAG_LOG, () -> "Cancelling current upload task");

                if (cancelableUpload != null) {
                    cancelableUpload.cancelUpload();
                }
            }
        }
    }

    /**
     * hasQuotaFor() gets a new helper through this method on every call.
     */
    protected QuotaHandler createAccountHelper() {
        return new QuotaHandler(configuration);
    }

    /**
     * True only while errorCode holds 1002, which saveMetadata() and handleSapiError() set.
     */
    public boolean isQuotaExceeded() {
        return errorCode == 1002;
    }

    /**
     * Posts a type 3 message carrying the item id, the current errorCode and contentStatus. It
     * then lets the status holder publish this task's quota state.
     */
    public void postResultMessage() {
        UploadTaskMessage message = new UploadTaskMessage(3, this);
        message.setItemId(itemId);
        message.setErrorCode(errorCode);
        if (errorCode == 1004) {
            AppLogger.debug(TAG_LOG, () -> "creating message with error code cancelled");
        }
        message.setContentStatus(contentStatus);
        BusRegistry.post(message);

        UploadStatusHolder.getInstance().publishQuotaExceeded(this);
    }

    /**
     * Posts a type 1 message that carries only the item id.
     */
    public void postStartMessage() {
        ItemTaskMessage message = new UploadTaskMessage(1, this);
        message.setItemId(itemId);
        BusRegistry.post(message);
    }

    /**
     * Resets errorCode to the generic 1000 first, so any path that fails without setting a code
     * reports 1000. Success overwrites it with -1, which cancel() reads.
     */
    public void run() {
        errorCode = 1000;

        boolean uploadComplete = false;
        // While doUpload() runs, this watches metadata bus messages for the item's row. A delete
        // message, or an update with deleted set to 1, calls cancel2(), which also stops the
        // active transfer. It is unregistered in the finally block.
        DeletionWatcher deletionWatcher = new DeletionWatcher(getItemId(), table, () -> {
            AppLogger.info(TAG_LOG, () -> "Item has been deleted, cancelling upload");
            cancel2();
        });
        try {
            deletionWatcher.register();
            uploadComplete = doUpload();
        } catch(Exception e) {
            AppLogger.debug(TAG_LOG, () -> "Cannot upload item", e);
        } finally {
            deletionWatcher.unregister();
        }
        if(uploadComplete) {
            errorCode = -1;
        }
        try {
            // Runs after every run, successful or not. Metadata is refreshed only when the row
            // still exists, is a local uploadable item and is not deleted. Errors here are logged
            // and do not change errorCode.
            if(getSyncSource() instanceof ItemMetadataRefresher) {
                AppLogger.info(TAG_LOG, () -> "Upload completed, refreshing item metadata");
                StorageRecord item = loadItem();
                if(item != null && MediaMetadataUtils.isUploadableLocal(item) && !MediaMetadataUtils.isDeleted(item)) {
                    ((ItemMetadataRefresher)getSyncSource()).refreshMetadata(loadItem());
                }
            }
        } catch (Exception e) {
            AppLogger.debug(TAG_LOG, () -> "Exception while refreshing item metadata", e);
        }
    }

    /**
     * Writes the final content status, clears dirty_content and, when the server returned them,
     * copies the last-update value into both remote_last_update and last_modified and stores the
     * etag. The dispatcher is called even if the table update failed.
     */
    private void updateItemUploadStatus(final long contentStatus){
        AppLogger.trace(TAG_LOG, () -> "updateItemUploadStatus: " + contentStatus);

        try {
            table.open();
            StorageRecord item = table.newRecord(itemId);
            item.setLong(table.getColumnIndex("upload_content_status"), contentStatus);
            // Set the dirty_content flag to 0 because the content has been uploaded and the metadata created
            item.setLong(table.getColumnIndex("dirty_content"), 0L);
            if (uploadInfo != null) {
                // lastUpdate must parse as a long. If it does not, neither timestamp column is set
                // and only an error is logged.
                if (uploadInfo.lastUpdate != null) {
                    try {
                        item.setValue(table.getColumnIndex("remote_last_update"), Long.valueOf(uploadInfo.lastUpdate));
                        item.setValue(table.getColumnIndex("last_modified"), Long.valueOf(uploadInfo.lastUpdate));
                    } catch (Exception ex) {
                        // Failed to parse last modified date
                        AppLogger.error(TAG_LOG, "Failed to convert last update: " + uploadInfo.lastUpdate);
                    }
                }

                if (uploadInfo.etag != null) {
                    item.setValue(table.getColumnIndex("item_etag"), uploadInfo.etag);
                }
            }
            table.update(item);
        } catch (Exception e) {
            AppLogger.debug(TAG_LOG, () -> "Cannot update item metadata", e);
        }
        statusUpdater.dispatchStatus(itemId, contentStatus, table, metadataTable, syncSource);
    }

    /**
     * Deletes the uploaded file only when its stored path contains the platform temp file's path,
     * so files elsewhere are left in place. A missing row does nothing.
     */
    protected void deleteCachedFile() {

        StorageRecord item = loadItem();
        int pathIdx    = table.getColumnIndex("item_path");
        if(item == null) {
            return;
        }
        String itemPath = item.getString(pathIdx);
        if(itemPath != null && itemPath.contains(Controller.getInstance().getPlatformHelper().getTempFile().getAbsolutePath())) {
            AppLogger.debug(TAG_LOG,() -> "Uploaded file is in cache. Deleting it.");
            deleteCacheFile(itemPath);
        }
     }

    /**
     * Looks the row up again on every call, so code after a write sees current values.
     */
    protected StorageRecord loadItem() {
        return MediaMetadataUtils.findItem(itemId, table);
    }

    /**
     * True only for upload_content_status 1, the value markPartiallyUploaded() writes. A null
     * column counts as 0.
     */
    private boolean isPartiallyUploaded(StorageRecord item) {
        return getUploadContentStatus(item) == 1L;
    }

    /**
     * onErrorReturn stores the error and yields -1 so that blockingGet() does not wrap it. The
     * stored error is then rethrown unchanged, and saveMetadata()'s catch blocks see the original
     * exception type.
     */
    private Long createItemOnServer(Item item) throws Throwable {
        Throwable[] thrown = new Throwable[1];
        Long guidValue =  sapiUploadClient.getItemSize(item)
                .onErrorReturn(err -> {
                    thrown[0] = err;
                    return -1L;
                })
                .blockingGet();
        if (thrown[0] != null) {
            throw thrown[0];
        }
        return guidValue;
    }

    /**
     * MED-1007 is handled like a quota shortage, with 1002 and sync_status 2. MED-1005 invalidates
     * the row with 1005. Any other code reports 1000.
     */
    private void handleSapiError(SAPIException ex) {
        if ("MED-1007".equals(ex.getCode())) {

            this.errorCode = 1002;
            try {
                applyItemStatus(2, null, true); // 2 means not to be uploaded
            } catch (IOException e) {
                AppLogger.debug(TAG_LOG, () -> "Failed to apply item status", e);
            }

        } else if ("MED-1005".equals(ex.getCode())) {
            AppLogger.error(TAG_LOG, () -> "Item id not found on server, invalidating item");
            invalidateItem();
            errorCode = 1005;

        } else {
            this.errorCode = 1000;
        }
    }

    /**
     * Returns true unless the last run() succeeded, because success is the only path that sets -1.
     */
    @Override
    public boolean cancel() {
        return this.errorCode != -1;
    }

    /**
     * Sets the sync status of the item in the table
     */
    protected void applyItemStatus(int status, String guid, boolean updateContents) throws IOException {
        // sync_status is always written. The guid, dirty 0 and synchronized 1 are written only for
        // status 0, and content status 3 only when updateContents is also true. For status 2 only
        // the status itself changes.
        AppLogger.trace(TAG_LOG, () -> "applyItemStatus: " + status);

        StorageRecord record = table.newRecord(getItemId());
        record.setLong(table.getColumnIndex("sync_status"), status);
        if(status == 0) {
            record.setValue(table.getColumnIndex("guid"), guid);
            record.setLong(table.getColumnIndex("dirty"), 0L);
            record.setLong(table.getColumnIndex("synchronized"), 1L);
            if (updateContents) {
                record.setLong(table.getColumnIndex("upload_content_status"), 3L);
            }
        }

        // Opened here and closed in finally. A constraint violation becomes an IOException naming
        // the field index, so callers handle a single exception type.
        table.open();
        try {
            table.update(record);
        } catch (Table.ConstraintViolationException e) {
            throw new IOException("Constraint violation on field " + e.getFieldIdx());
        } finally {
            table.close();
        }
    }

    /**
     * Converts a status received from the server (regarding the item) into the internal
     * status code matching it.
     *
     * @param serverStatus the status from the server
     *
     * @return the matching status code
     */
    private long statusToContentCode(String serverStatus) {
        // A blank status maps to 2, the same as U. Each known letter has its own code, and an
        // unknown one throws, which doUpload() treats as a failure that is not retried.
        if (StringUtils.isBlank(serverStatus)) {
            return 2L;
        }

        switch (serverStatus) {
            case "A": return 8L;
            case "V": return 4L;
            case "C": return 6L;
            case "I": return 5L;
            case "U": return 2L;
            default: throw new IllegalArgumentException("Unknown status: " + serverStatus);
        }
    }

    private long getUploadContentStatus(StorageRecord item)  {
        return item.getLongOrDefault(item.getColumnIndex("upload_content_status"), 0L);
    }

    protected void deleteCacheFile(String cacheFilePath) {
        if (cacheFilePath.startsWith("file://")){
            cacheFilePath = cacheFilePath.substring(7);
        }
        File fileForConversion = new File(cacheFilePath);
        if ( fileForConversion.delete()) {
            if (AppLogger.isLoggable(2)) AppLogger.debug(TAG_LOG, "Cache file " + cacheFilePath + " has been deleted.");
        }
    }

    /**
     * Maps a server error code to an UploadException, with side effects on the row and errorCode.
     * MED-1000 notifies the error handler and stays retryable. MED-1005 and COM-1020 invalidate
     * with 1005, and MED-1001 and MED-1002 invalidate with 1010; all of these are permanent.
     * MED-1021 sets content status 7 and returns null, which uploadContent() reports as a finished
     * upload. Other codes give a retryable exception.
     */
    private UploadException toUploadException(SAPIException exception) throws UploadException {
            String code = exception.getCode();
            boolean dontRetry = false;

            if ("MED-1000".equals(code)) {
                AppLogger.info(TAG_LOG, () -> "Server internal error on upload via MED-1000");
                notifyServerError(false);
            } else if ("MED-1005".equals(code)) {
                invalidateItem();
                errorCode = 1005;
                // don't retry
                dontRetry = true;

            } else if ("COM-1020".equals(code)) {
                invalidateItem();
                errorCode = 1005;
                // don't retry
                dontRetry = true;

            } else if ("MED-1001".equals(code) || "MED-1002".equals(code)) {
                invalidateItem();
                errorCode = 1010;
                // don't retry
                dontRetry = true;
            } else if ("MED-1021".equals(code)) {
                contentStatus = 7L;
                return null;
            }


            return new UploadException("SAPI error while uploading item, response from server is " + exception, dontRetry);
    }

    /**
     * Prefers the content uri and falls back to the stored path when anything on the uri route
     * throws. It returns null, after removing the row and cancelling the task, when the file is
     * missing or opening it gives FileNotFoundException. Other open errors are rethrown.
     */
    protected InputStream openItemStream(String itemPath, String itemUri) throws IOException {

        InputStream streamItem = null;

        //trying to open the uri
        try {
            if (AppLogger.isLoggable(1)) AppLogger.info(TAG_LOG,"Loading stream from uri " + itemUri + " or path:" + itemPath + " " + configuration.getContext());
            Uri uri = Uri.parse(itemUri);

            // From Android Q, pictures are opened through MediaStore.setRequireOriginal(), so
            // location metadata is not removed from the stream. If that call fails, the plain uri
            // is used.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MediaMetadataUtils.isPicture(loadItem())){
                try {
                    uri = MediaStore.setRequireOriginal(uri);
                } catch (Throwable t){
                    AppLogger.debug(TAG_LOG, () -> "Failed to require original item", t);
                }
            }
            ContentResolver cr = configuration.getContext().getContentResolver();
            streamItem = cr.openInputStream(uri);
            return streamItem;
        } catch (Exception ex) {
            //if it fails, trying with the path
            if (AppLogger.isLoggable(1)) AppLogger.error(TAG_LOG,"Loading stream from uri failed, fallback to path " + itemPath, ex);
            //Opening the file stream related to the path
            if (itemPath.startsWith("file://")) {
                itemPath = itemPath.substring(7);
            }
            LocalFile fc = new LocalFile(itemPath);
            if (fc.exists()){
                try {
                    streamItem = fc.openInputStream();
                } catch (Throwable t) {
                    // Every failure to open the file is reported to Crashlytics before it is
                    // classified.
                    FirebaseCrashlytics.getInstance().recordException(t);
                    if (t instanceof FileNotFoundException) {
                        AppLogger.error(TAG_LOG, () -> "Cannot read local item stream, probably due to security issues");
                        removeFromDigitalLife();
                        cancel2();
                        return null;
                    }
                    throw t;
                }
            } else {
                AppLogger.info(TAG_LOG, () -> "Cannot find local item binary");
                removeFromDigitalLife();
                cancel2();
                return null;
            }
        }
        return streamItem;
    }

    /**
     * Resumes the upload of a content that was partially uploaded.
     *
     * @param localPath the local path of the content already partially uploaded
     * @param uri the uri of the content to upload
     * @param guid the item's guid
     * @param size the total size of the content
     * @param name the item's name
     * @param mime the item's mimetype
     * @param partialSize the size of the partial uploaded content
     * @param mediaType the media type (as used by the SAPI)
     *
     * @return the upload info, null if there was no need the upload is already complete)
     *
     * @throws UploadException if a temprorary error occurs (for instance network error)
     */
    private UploadInfo resumeUpload(String localPath, String uri, String guid, long size, String name, String mime,
                                    long partialSize, String mediaType) throws Throwable{
        // doUpload() calls this only when 0 < partialSize < size, so it always reaches
        // uploadContent() at that offset, and the equal-size and zero branches are not reached
        // from there. A null guid is only logged.
        AppLogger.info(TAG_LOG, () -> "Resuming upload for item: " + name);

        if(guid == null) {
            AppLogger.error(TAG_LOG, () -> "Cannot resume, a complete upload will be performed instead");
        }

        if (partialSize > 0) {
            if (size == partialSize) {
                AppLogger.info(TAG_LOG,() -> "No need to resume item " + size);
                // In this case no need
                return null;
            } else {
                AppLogger.info(TAG_LOG,() -> "Upload can be resumed at byte " + partialSize);

                return uploadContent(localPath, uri, guid, size, name, mime, mediaType, partialSize);
            }
        }

        AppLogger.info(TAG_LOG,() -> "Upload cannot be resumed, perform a complete upload");

        return startUpload(localPath, uri, guid, size, name, mime, mediaType);
    }

    private UploadInfo startUpload(String itemPath,
                                    String itemUri,
                                    String guid,
                                    long size,
                                    String name,
                                    String mime,
                                    String mediaType) throws Throwable {
        return uploadContent(itemPath,
                itemUri,
                guid,
                size,
                name,
                mime,
                mediaType,
                0);
    }

    /**
     * Performs the upload of the given content. When the offset parameter is 0 this method
     * starts a brand new upload of the content. Otherwise it completes the upload of resumes
     * an upload that was previously started. Notice that in case of offset > 0 no checks are done,
     * so if the offset is not correct the method fails.
     *
     * @param itemPath the local path of the content already partially uploaded
     * @param itemUri tje uri of the entire content
     * @param guid the item's guid
     * @param itemSize the total size of the content
     * @param itemName the item's name
     * @param itemMimeType the item's mimetype
     * @param itemMediaType the media type (as used by the SAPI)
     * @param offset the offset of the item binary data
     *
     * @return the upload info, null if there was no need the upload is already complete)
     *
     * @throws UploadException if a temprorary error occurs (for instance network error)
     */
    private UploadInfo uploadContent(String itemPath, String itemUri, String guid, long itemSize,
                                     String itemName, String itemMimeType, String itemMediaType,
                                     long offset) throws Throwable{

        // Opens the stream, builds the item description from the current row, streams from the
        // given offset, and turns the server reply into contentStatus and an UploadInfo.
        // Exceptions are sorted into retryable and permanent UploadExceptions, and the stream is
        // closed in every case.
        AppLogger.info(TAG_LOG,() -> "Uploading item " + itemPath + " uri:" + itemUri);

        InputStream inputStream = null;

        try {
            inputStream = openItemStream(itemPath, itemUri);

            // A null stream means openItemStream() has already removed the row and cancelled the
            // task.
            if (inputStream == null) {
                AppLogger.debug(TAG_LOG, () -> "Upload is not needed, item content is null");
                return null;
            }

            if (offset == 0) {
                AppLogger.debug(TAG_LOG, () -> "Uploading a new item with guid " +guid);
            } else {
                AppLogger.debug(TAG_LOG, () -> "Resuming an item with guid "+guid);
            }

            Item item = buildItem(guid, itemSize, itemName, itemMimeType, itemMediaType);

            // Progress hooks get the total size first, then bytes written from IN_PROGRESS
            // statuses, and onUploadEnded() for any other status.
            onUploadStarted(itemSize);

            Throwable[] thrown = new Throwable[1];

            // Stored in the field before streaming starts, so cancel2() can reach it while
            // blockingLast() waits.
            cancelableUpload = sapiUploadClient.startUpload(item, inputStream, true, offset);
            UploadResult uploadResult = cancelableUpload.startUpload()
                    .doOnNext(uploadStatus -> {
                        if (uploadStatus.getCurrentUploadStatus() == UploadStatus.IN_PROGRESS) {
                            if (uploadStatus.getBytesWritten() != null) {
                                onUploadProgress(uploadStatus.getBytesWritten());
                            }
                        } else {
                            onUploadEnded();
                        }
                    })
                    .onErrorReturn(err -> {
                        // The error is stored and an empty result emitted, so blockingLast()
                        // returns instead of wrapping checked exceptions. The original error is
                        // rethrown below and reaches the typed catch blocks.
                        thrown[0] = err;
                        return UploadResult.Companion.createEmptyResult();
                    })
                    .blockingLast();

            if (thrown[0] != null) {
                throw thrown[0];
            }

            // A missing server response is a plain Exception, which doUpload() does not retry.
            if (uploadResult.getServerResponse() == null) {
                throw new Exception("Null response from server");
            }

            // The server's status letter sets contentStatus, which doUpload() later writes to the
            // row.
            this.contentStatus = statusToContentCode(uploadResult.getServerResponse().getItemStatus());

            // lastUpdate is kept as a string and parsed back to a long when the row is updated.
            return new UploadInfo(String.valueOf(uploadResult.getServerResponse().getLastUpdate()), uploadResult.getServerResponse().getETag());
        } catch (SAPIException ex) {
            // A null result, which only MED-1021 produces, means the upload is treated as finished
            // with no UploadInfo.
            UploadException uploadException = toUploadException(ex);
            if (uploadException != null) {
                throw uploadException;
            }

            return null;
        } catch (NotSupportedCallException ex) {
            // Retryable, because this UploadException constructor leaves dontRetry false.
            AppLogger.debug(TAG_LOG,() -> "Server doesn't support the SAPI call", ex);
            throw new UploadException("Unsupported SAPI call");
        } catch (NotAuthorizedCallException ex) {
            // Rethrown unchanged. doUpload() stops without retry and leaves errorCode as it was.
            AppLogger.debug(TAG_LOG,() -> "Server authentication failure, try to login again", ex);
            throw ex;
        } catch (HttpErrorException ex) {
            // Connection errors
            if (ex.getCode() == 500) {
                // A 500 notifies the error handler and fails permanently with the HTTP error as
                // cause, which doUpload() maps to 1016.
                AppLogger.info(TAG_LOG,() -> "Server internal error on upload");

                notifyServerError(false);
                throw new UploadException("HTTP error " +
                        ex.getCode(), true, ex);
            }
            // A 400 only notifies. It then goes through the checks below and, if none match,
            // becomes a retryable exception.
            if (ex.getCode() == 400 ) {
                AppLogger.info(TAG_LOG,() -> "Bad request on upload");

                notifyServerError(false);
            }
            // Terms and e-mail errors are permanent and keep the HTTP error as cause, which gives
            // codes 1013 and 1012 in doUpload().
            if(ex.isMandatoryTermsAndConditionNotAcceptedError()) {
                AppLogger.error(TAG_LOG, () -> "Mandatory Terms&Condition not accepted error during upload");

                notifyServerError(false);
                throw new UploadException("HTTP error " +
                        ex.getCode(), true, ex);
            }
            if(ex.isMandatoryEMailNotSetError()) {
                AppLogger.error(TAG_LOG, () -> "Mandatory email not set error during upload");

                notifyServerError(false);
                throw new UploadException("HTTP error " +
                        ex.getCode(), true, ex);
            }

            // Any other HTTP code is retryable and carries no cause, so doUpload() reports 1001
            // after the last attempt.
            throw new UploadException("HTTP error " +
                    ex.getCode());
        } finally {
            // Closed even when the transfer fails; close errors are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {}
            }
        }
    }

    /**
     * Builds the upload description from the current row and the given values. The row must exist
     * and guid must be a decimal number, or this throws.
     */
    private Item buildItem(String guid, long itemSize, String itemName, String itemMimeType, String itemMediaType) {
        StorageRecord item = loadItem();
        long creationDateValue = item.getLong(item.getColumnIndex("creation_date"));
        long modificationDateValue = item.getLong(item.getColumnIndex("modification_date"));
        Long favoriteValue = item.getLongOrDefault(item.getColumnIndex("favorite"), 0L);
        boolean isFavorite = favoriteValue.equals(1L);

        int clientPropertiesIdx = item.getColumnIndex("client_properties");

        ClientProperty[] properties = new ClientProperty[]{};

        if (!item.isNull(clientPropertiesIdx)) {
            String clientProperties = item.getString(clientPropertiesIdx);
            properties = ClientPropertyParser.parse(clientProperties);
        }

        Item uploadItem = UploadClient.Companion.createItem(Item.MediaType.from(itemMediaType), itemName,
                creationDateValue, modificationDateValue, itemMimeType, itemSize, -1,
                isFavorite, Arrays.asList(properties), null
        );
        uploadItem.setGuid(Long.parseLong(guid));

        return uploadItem;
    }

    /**
     * Returns the byte count the server holds for this guid. MED-1005 becomes
     * ItemNotFoundException, and any other error, caught or stored from the Single, returns 0,
     * which makes doUpload() restart from scratch. buildItem() runs before the try, so its errors
     * reach doUpload() directly.
     */
    private long getPartialUploadSize(String mediaType, String guid, long itemSize, String itemName, String itemMimeType) throws SapiHandler.ItemNotFoundException{
        Item item = buildItem(guid, itemSize, itemName, itemMimeType, mediaType);

        Throwable[] thrown = new Throwable[1];

        try {
            long guidValue = sapiUploadClient.getRemoteSize(item)
                    .onErrorReturn(err -> {
                        thrown[0] = err;
                        return 0L;
                    })
                    .blockingGet();
            if (thrown[0] != null) {
                throw thrown[0];
            }
            return guidValue;
        } catch (SAPIException ex) {
            AppLogger.debug(TAG_LOG, () -> "Cannot get item partial upload size", ex);
            if( "MED-1005".equals(ex.getCode()) ) {
                AppLogger.info(TAG_LOG, () -> "Unable to retrieve media with given id");
                throw new SapiHandler.ItemNotFoundException();
            } else {
                return 0;
            }
        } catch (Throwable e) {
            AppLogger.debug(TAG_LOG, () -> "Cannot get item partial upload size", e);
            return 0;
        }
    }

    /**
     * Passes the item, and its source looked up by the row's source id, to
     * UploadPermanentErrorHandler. Every call in this class passes fatal as false.
     */
    private void notifyServerError(boolean fatal) {
        StorageRecord item = loadItem();
        new UploadPermanentErrorHandler(itemId, controller.getContentStore().getSourceById(MediaMetadataUtils.getSourceId(item))).handleWithRetry(fatal);
    }

    /**
     * Run by DeletionWatcher when this task's item is found to be deleted.
     */
    private interface DeletionCallback {
        void onDeleted();
    }

    private static class DeletionWatcher implements BusSubscriber {

        /**
         * Compared with equals() against each message key, so it only matches keys of an equal
         * value and type.
         */
        private final Object itemId;
        private final com.gallavio.client.storage.Table table;
        private final DeletionCallback callback;

        public DeletionWatcher(Object itemId, com.gallavio.client.storage.Table table, DeletionCallback callback) {
            this.itemId = itemId;
            this.table = table;
            this.callback = callback;
        }

        private void notifyCallback() {
            callback.onDeleted();
        }

        /**
         * Subscribes to both single and batched metadata messages. unregister() must be called on
         * the same instance to remove both subscriptions.
         */
        public void register() {
            BusRegistry.register(MetadataBusMessage.class, this);
            BusRegistry.register(MetadataMultipleOperationsBusMessage.class, this);
        }

        public void unregister() {
            BusRegistry.unregister(MetadataBusMessage.class, this);
            BusRegistry.unregister(MetadataMultipleOperationsBusMessage.class, this);
        }

        /**
         * On a matching single message, code 2 is taken as a deletion, and code 1 is an update
         * whose record is checked for deleted set to 1. Batches are matched by table only and then
         * replayed one message at a time, so each message still passes the key check.
         */
        @Override
        public void onBusMessage(BusMessage msg) {
            if (msg instanceof MetadataBusMessage) {
                MetadataBusMessage message = (MetadataBusMessage) msg;
                if (matchesItem(message)) {
                    if (message.getCode() == 2) {
                        notifyCallback();
                    } else if (message.getCode() == 1) {
                        handleItemRecord(message.getItem());
                    }
                }
            } else if (msg instanceof MetadataMultipleOperationsBusMessage) {
                MetadataMultipleOperationsBusMessage message = (MetadataMultipleOperationsBusMessage) msg;
                if (matchesItemBatch(message)) {
                    for (MetadataBusMessage m: message.getMessages()) {
                        onBusMessage(m);
                    }
                }
            }
        }

        /**
         * A message matches only when its key equals this item's key and its table has the same
         * name; any null part gives false.
         */
        private boolean matchesItem(MetadataBusMessage message) {
            return message != null && message.getKey() != null &&
                    message.getKey().equals(itemId) && message.getTable() != null && table != null &&
                    message.getTable().getName().equals(table.getName());
        }

        private boolean matchesItemBatch(MetadataMultipleOperationsBusMessage message) {
            return  message != null &&
                    message.getTable() != null &&
                    table != null &&
                    message.getTable().getName().equals(table.getName());
        }

        // Plain update so we have an item record to consider
        private void handleItemRecord(StorageRecord item) {
            // A null record, or a deleted column that is null or not 1, is ignored.
            if (item != null) {
                Long deleted = item.getNullableLong(item.getColumnIndex("deleted"));
                if (deleted != null && deleted == 1 ) {
                    notifyCallback();
                }
            }
        }

        @Override
        public boolean isMainThreadRequired() {
            return false;
        }
    }

    // An exception thrown by uploadContent that tells if this is a permanent failure
    // (the item cannot be uploaded anymore, so it must not be retried) or a temporary
    // failure
    private class UploadException extends Exception {

        /**
         * Read by doUpload(): true stops retrying at once, and false allows up to three attempts.
         */
        private boolean dontRetry;

        UploadException(String s) {
            this(s, false);
        }

        UploadException(String s, boolean dontRetry) {
            this(s, dontRetry, null);
        }

        UploadException(String s, boolean dontRetry, Throwable cause) {
            super(s, cause);
            this.dontRetry = dontRetry;
        }

        boolean getDontRetry() {
            return dontRetry;
        }
    }

    /**
     * Server values from the last transfer. They are held in the uploadInfo field and written to
     * the row by updateItemUploadStatus().
     */
    private class UploadInfo {

        String lastUpdate;
        String etag;

        UploadInfo(String lastUpdate, String etag) {
            this.lastUpdate = lastUpdate;
            this.etag = etag;
        }
    }

    private static final String TAG_LOG = "ItemUploadTask";
    /**
     * Content status as the current run sees it. It is read from the row, then set to 1 on a fresh
     * start, 4 when the server already has all bytes, 7 for MED-1021, or the code from the
     * server's status letter. postResultMessage() reports it.
     */
    private long contentStatus;
}
