/*
 * Picks the one status an open item's info bar should show and turns it into localized text.
 * getOpenItemState tries its checks in a fixed order and returns the first match: a pending
 * download, the size limit, a pending upload, then whether the item exists on the device. The
 * download and upload checks follow the same pattern. A lost connection comes first. On mobile
 * data, an unforced transfer must then pass the Wi‑Fi constraint. Last comes a fallback that reads
 * the pause switch, a forced flag and the battery level. Every input is read fresh from the
 * injected stores on each call, so results track their current values.
 */
package com.gallavio.client.ui;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.OpenItemScreen.OpenItemState;
import com.gallavio.dal.ForcedDownloadSettings;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.transfer.ForcedUploadStore;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.pending.PendingDownload;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import com.gallavio.network.NetworkConstraintProvider;

import java.util.HashMap;
import java.util.Map;

public class OpenItemStateResolver {

    /**
     * Message key for each state; states left out of this map, such as DEFAULT_STATE, make
     * getInfoBarText return null.
     */
    private static final Map<OpenItemState, String> infoBarKeys = new HashMap<OpenItemState, String>();
    static {
        infoBarKeys.put(OpenItemState.UPLOADING                    , "open_item_infobar_uploading");
        infoBarKeys.put(OpenItemState.VALIDATING                   , "open_item_infobar_validating");
        infoBarKeys.put(OpenItemState.SAVING                       , "open_item_infobar_saving");
        infoBarKeys.put(OpenItemState.NEED_WIFI_TO_UPLOAD          , "open_item_infobar_notuploaded_pendingwifi");
        infoBarKeys.put(OpenItemState.NEED_WIFI_TO_DOWNLOAD        , "open_item_infobar_notdownloaded_pendingwifi");
        infoBarKeys.put(OpenItemState.NEED_NETWORK_TO_UPLOAD       , "open_item_infobar_notuploaded_pendingnetwork");
        infoBarKeys.put(OpenItemState.NEED_NETWORK_TO_DOWNLOAD     , "open_item_infobar_notdownloaded_pendingnetwork");
        infoBarKeys.put(OpenItemState.UPLOAD_PAUSED                , "open_item_infobar_notuploaded_paused");
        infoBarKeys.put(OpenItemState.DOWNLOAD_PAUSED              , "open_item_infobar_notdownloaded_paused");
        infoBarKeys.put(OpenItemState.UPLOAD_PAUSED_BATTERY        , "open_item_infobar_notuploaded_pausedbattery");
        infoBarKeys.put(OpenItemState.DOWNLOAD_PAUSED_BATTERY      , "open_item_infobar_notdownloaded_pausedbattery");
        infoBarKeys.put(OpenItemState.NOT_ENOUGH_SPACE             , "open_item_infobar_quota_exceeded");
        infoBarKeys.put(OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED, "open_item_infobar_quota_exceeded_subscriptions_enabled");
        infoBarKeys.put(OpenItemState.REMOTE_ITEM                  , "open_item_infobar_not_saved_on_device");
        infoBarKeys.put(OpenItemState.ITEMOVERMAXSIZE              , "open_item_infobar_oversize");
    }


    private final NetworkStatusObserver networkStatusSource;
    private final NetworkConstraintProvider networkSettings;
    private final PendingUploadRepository uploadTransfers;
    /**
     * Source whose id, combined with a record's key, locates that record's pending transfer in
     * both repositories.
     */
    private final SourceContext item;
    private final Controller controller;
    private final PendingDownloadRepository downloadTransfers;
    /**
     * Pause/play switch consulted for uploads; downloads use the separate downloadControl below.
     */
    private final com.gallavio.transfer.TransferControlRepository uploadControl;
    private final com.gallavio.transfer.pending.TransferControlStore downloadControl;
    /**
     * Forced-upload flag; when set, a low battery no longer pauses the reported upload.
     */
    private final ForcedUploadStore uploadQueue;
    private final ForcedDownloadSettings downloadQueue;
    private final BatteryLevelControllerI batteryLevelController;

    /**
     * Collaborators are kept as given; a null uploadTransfers or downloadTransfers simply turns
     * the matching check off, while the others are used without null checks.
     */
    public OpenItemStateResolver(Controller controller, SourceContext item,
                                 PendingUploadRepository uploadTransfers,
                                 PendingDownloadRepository downloadTransfers,
                                 NetworkStatusObserver networkStatusObserver,
                                 NetworkConstraintProvider networkSettings,
                                 com.gallavio.transfer.TransferControlRepository uploadControl,
                                 com.gallavio.transfer.pending.TransferControlStore downloadControl,
                                 ForcedUploadStore uploadQueue,
                                 ForcedDownloadSettings downloadQueue,
                                 BatteryLevelControllerI batteryLevelController) {

        this.controller = controller;
        this.item = item;
        this.uploadTransfers = uploadTransfers;
        this.downloadTransfers = downloadTransfers;
        this.networkStatusSource = networkStatusObserver;
        this.networkSettings = networkSettings;
        this.uploadControl = uploadControl;
        this.downloadControl = downloadControl;
        this.uploadQueue = uploadQueue;
        this.downloadQueue = downloadQueue;
        this.batteryLevelController = batteryLevelController;
    }

    /**
     * Fallback once network and quota checks pass, with pause highest priority, then a failed
     * upload status shown as VALIDATING, then forcing, then battery. Example: playing, not failed,
     * not forced, battery LOW gives UPLOAD_PAUSED_BATTERY; the same with forced set gives
     * UPLOADING.
     */
    private OpenItemState resolveUploadState(StorageRecord itemStorage) {

        final TransferControlStatus status = uploadControl.getControlStatus();

        if (TransferControlStatus.Paused.equals(status)) {
            return OpenItemState.UPLOAD_PAUSED;
        }

        if (MediaMetadataUtils.isUploadStatusFailed(itemStorage)) {
            return OpenItemState.VALIDATING;
        }

        if (uploadQueue.isForcedUpload()) {
            return OpenItemState.UPLOADING;
        }

        final BatteryLevelControllerI.BatteryStatus batteryStatus = batteryLevelController.getBatteryStatus();

        if (BatteryLevelControllerI.BatteryStatus.LOW.equals(batteryStatus)) {
            return OpenItemState.UPLOAD_PAUSED_BATTERY;
        }

        return OpenItemState.UPLOADING;
    }

    /**
     * A null record is never oversized; the comparison is strict, so a size equal to the
     * customization maximum passes.
     */
    private boolean isOverMaxSize(StorageRecord item) {
        if (item == null) {
            return false;
        }
        final long size = MediaMetadataUtils.getSize(item);
        final long maxSize = Controller.getInstance().getCustomization().getMaxItemSize();
        return size > maxSize;
    }

    /**
     * Resolves the state's message key through core services; a missing or blank key yields null,
     * meaning no text to show.
     */
    public String getInfoBarText(OpenItemState state) {
        String key = infoBarKeys.get(state);
        if(StringUtils.isNotBlank(key)) {
            return controller.getCoreServices().lookup(key);
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no upload repository or no pending upload for this record,
     * letting getOpenItemState move on to its next check.
     */
    protected OpenItemState resolveUploadStateIfActive(StorageRecord itemStorage) {

        if(uploadTransfers == null){
            return null;
        }

        final PendingUpload transfer = uploadTransfers.getUploadForItem((long) itemStorage.getKey(), item.getId());

        if (transfer == null) {
            return null;
        }

        final NetworkConstraint constraint = networkSettings.getConstraint();
        final NetworkStatus status = networkStatusSource.getCurrentStatus();

        // No connection outranks both the quota and the Wi‑Fi checks.
        if (status == NetworkStatus.DISCONNECTED) {
            return OpenItemState.NEED_NETWORK_TO_UPLOAD;
        }

        // The storage-full check is asked of the repository as a whole, not of this transfer.
        if (uploadTransfers.hasStorageFullItems() ){
            // The subscription variant needs subscriptions both enabled in configuration and
            // supported by the customization.
            if(controller.getConfiguration().isSubscriptionEnabled() && controller.getCustomization().isSubscriptionSupported()) {
                return OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED;
            }else{
                return OpenItemState.NOT_ENOUGH_SPACE;
            }
        }

        // Only unforced transfers on mobile data face the Wi‑Fi constraint. Example: 3G with
        // WIFI_ONLY_LARGE_ITEMS gives NEED_WIFI_TO_UPLOAD for a large item, but for a small one
        // falls through to resolveUploadState.
        if (status == NetworkStatus.CONNECTED_3G && !transfer.isForced()) {
            if (constraint == NetworkConstraint.WIFI_ONLY) {
                return OpenItemState.NEED_WIFI_TO_UPLOAD;
            }

            if (constraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) {
                if (transfer.isLargeItem()) {
                    return OpenItemState.NEED_WIFI_TO_UPLOAD;
                } else {
                    return resolveUploadState(itemStorage);
                }
            }
            // Any other constraint on mobile data is treated like a Wi‑Fi connection.
            return resolveUploadState(itemStorage);
        }

        return resolveUploadState(itemStorage);
    }

    /**
     * A null record gets DEFAULT_STATE; otherwise download status outranks the size limit, which
     * outranks upload status.
     */
    public OpenItemState getOpenItemState(StorageRecord item) {
        if(item == null){
            return OpenItemState.DEFAULT_STATE;
        }

        OpenItemState downloadState = resolveDownloadState(item);
        if (downloadState != null) {
            return downloadState;
        }

        if (isOverMaxSize(item)) {
            return OpenItemState.ITEMOVERMAXSIZE;
        }

        OpenItemState uploadState = resolveUploadStateIfActive(item);
        if (uploadState != null) {
            return uploadState;
        }

        // Local file path and content URI are read by column name from the record.
        final String filePath = item.getString(item.getColumnIndex("item_path"));
        final String contentUri = item.getString(item.getColumnIndex("item_uri"));
        final MediaStore2 helper = controller.getPlatformHelper();

        // The item counts as remote only when there is no file at the path and the URI is not
        // supported media.
        if (!helper.exists(filePath) && !helper.isSupportedMedia(contentUri)) {
            return OpenItemState.REMOTE_ITEM;
        }

        if (isOverMaxSize(item)) {
            return OpenItemState.ITEMOVERMAXSIZE;
        }
        return OpenItemState.DEFAULT_STATE;
    }

    /**
     * Mirrors resolveUploadStateIfActive for downloads, but without a storage-full check and with
     * isLargeItemFlag deciding the large-item case.
     */
    protected OpenItemState resolveDownloadState(StorageRecord itemStorage) {

        if(downloadTransfers == null){
            return null;
        }

        final PendingDownload transfer = downloadTransfers.findById((long) itemStorage.getKey(), item.getId());

        if (transfer == null) {
            return null;
        }

        final NetworkConstraint constraint = networkSettings.getConstraint();
        final NetworkStatus status = networkStatusSource.getCurrentStatus();

        if (status == NetworkStatus.DISCONNECTED) {
            return OpenItemState.NEED_NETWORK_TO_DOWNLOAD;
        }

        if (status == NetworkStatus.CONNECTED_3G && !transfer.isForced()) {
            if (constraint == NetworkConstraint.WIFI_ONLY) {
                return OpenItemState.NEED_WIFI_TO_DOWNLOAD;
            }

            if (constraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) {
                if (transfer.isLargeItemFlag()) {
                    return OpenItemState.NEED_WIFI_TO_DOWNLOAD;
                } else {
                    return resolveDownloadFallbackState();
                }
            }
            return resolveDownloadFallbackState();
        }

        return resolveDownloadFallbackState();
    }

    /**
     * Download counterpart of resolveUploadState: pause first, then a forced download reports
     * SAVING even on low battery, otherwise low battery reports DOWNLOAD_PAUSED_BATTERY.
     */
    private OpenItemState resolveDownloadFallbackState() {

        final com.gallavio.transfer.TransferControlStatus status = downloadControl.load();

        if (com.gallavio.transfer.TransferControlStatus.Paused.equals(status)) {
            return OpenItemState.DOWNLOAD_PAUSED;
        }

        if (downloadQueue.isForcedDownload()) {
            return OpenItemState.SAVING;
        }

        final BatteryLevelControllerI.BatteryStatus batteryStatus = batteryLevelController.getBatteryStatus();

        if (BatteryLevelControllerI.BatteryStatus.LOW.equals(batteryStatus)) {
            return OpenItemState.DOWNLOAD_PAUSED_BATTERY;
        }

        return OpenItemState.SAVING;
    }

}
