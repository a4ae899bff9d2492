/*
 * Callbacks a download uses to report progress, failure and completion; onFailed may receive a
 * null exception.
 */
package app.curation;

public interface TransferListener {
    public void onProgress(DownloadTask task);
    public void onFailed(DownloadTask task, Exception ex);
    public void onComplete(DownloadTask task);
}
