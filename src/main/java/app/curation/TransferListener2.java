package app.curation;

import com.altarel.IMP.transfermanager.transfer.Transfer;

/**
 * Takes over the end of a transfer's download from the transfer itself: set on a transfer, it
 * receives the finished download or its error instead of the transfer handling them.
 */
public interface TransferListener2 {
    /**
     * The download of the transfer finished.
     *
     * @param attempts the transfer's attempt stage when it finished
     */
    public void onComplete(Transfer transfer, int attempts);

    /**
     * The download of the transfer failed.
     */
    public void onError(Transfer transfer, Exception ex, DownloadTask task);
}
