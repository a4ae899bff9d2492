/*
 * The statuses TransferStatusObserver resolves; observeStatus emits one at a time.
 */
package com.gallavio.client.ui.transfer.adapter;

public enum TransferViewAdapterStatus {
    Idle,
    BackupMode,
    Upload,
    Download,
    UploadAndDownload
}
