/*
 * Base for upload tasks. `onStart` gives each task a sequential "UL" name and passes its local
 * path, final URL and headers to the transfer. `canUpload` checks the network and, in the
 * foreground, the target device's state. `markFinished` removes the task from the shared
 * `UploadManager`.
 */
package app.curation;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.RtLogger;

public abstract class UploadTransfer extends DownloadTask {

    protected static int uploadCount;
    protected UploadManager queue = UploadManager.getInstance();

    protected UploadTransfer() {
    }

    @Override
    public void markFinished() {
        super.markFinished();
        // Removal from the upload queue happens after the parent's finish handling.
        queue.removeUpload(this);
    }

    @Override
    public void run() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // `uploadCount` is static, so names run UL0, UL1 and so on across all upload instances, in
        // start order.
        name = "UL" + (uploadCount++);
        if (transfer != null) {
            // Uploads pass `finalUrl` where downloads pass `url`.
            transfer.onRequest(localPath, finalUrl, headers);
        }
    }

    public boolean canUpload() {
        if (!NetworkMonitor.getInstance().isConnected() || transfer == null) {
            RtLogger.verbose("RP-Transfer", "upload waiting for network");
            return false;
        }
        if (!TransferManager.getInstance().isInBackground()) {
            String destinationDeviceId = transfer.getTargetDeviceId();
            Device destinationDevice =  DeviceManager.getInstance().getDeviceById(destinationDeviceId);
            // In the foreground the target device must exist and report state 3; anything else
            // keeps the upload waiting.
            if (destinationDevice == null || destinationDevice.getState() != 3) {
                RtLogger.verbose("RP-Transfer", "upload waiting for cloud");
                return false;
            }
        }
        return true;
    }

}
