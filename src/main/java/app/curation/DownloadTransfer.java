/*
 * Base for download tasks tied to the shared `DownloadManager` queue. `onStart` gives each task a
 * sequential "DL" name and passes its local path, url and headers to the transfer. `canDownload`
 * reports whether the network allows proceeding and, when the app is not in the background,
 * whether the source device does. `enqueue` only hands the task to the queue.
 */
package app.curation;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.RtLogger;

public abstract class DownloadTransfer extends DownloadTask {

    protected static int downloadCount;
    protected DownloadManager queue = DownloadManager.getInstance();
    protected long resumeOffset;

    protected DownloadTransfer() {
    }

    @Override
    public void markFinished() {
        super.markFinished();
    }

    public void setResumeOffset(long resumeOffset) {
        this.resumeOffset = resumeOffset;
    }

    @Override
    public void run() {
    }

    @Override
    public synchronized void onStart() {
        super.onStart();
        // `downloadCount` is static, so names run DL0, DL1 and so on across all download
        // instances, in start order.
        name = "DL" + downloadCount++;
        if (transfer != null) {
            transfer.onRequest(localPath, url, headers);
        }
    }

    public boolean canDownload() {
        // Without a connection or a transfer object the check fails at once, before any device is
        // looked up.
        if (!NetworkMonitor.getInstance().isConnected() || transfer == null) {
            RtLogger.verbose("RP-Transfer", "download waiting for network");
            return false;
        }
        if (!TransferManager.getInstance().isInBackground()) {
            String sourceDeviceId = transfer.getSourceDeviceId();
            Device sourceDevice =  DeviceManager.getInstance().getDeviceById(sourceDeviceId);
            // In the foreground the source device must be found and report state 3; a missing
            // device or any other state keeps the download waiting.
            if (sourceDevice == null || sourceDevice.getState() != 3) {
                RtLogger.verbose("RP-Transfer", "download waiting for cloud");
                return false;
            }
        }
        return true;
    }

    public void enqueue() {
        queue.enqueue(this);
    }
}
