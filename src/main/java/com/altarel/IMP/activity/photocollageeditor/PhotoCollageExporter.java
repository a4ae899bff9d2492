/*
 * Renders one collage to a bitmap on a dedicated worker thread, writes it as a JPEG, builds a
 * MediaItem for the file and reports the outcome to an ExportListener. start stores the listeners
 * and posts the render to the worker thread. The renderer then calls back with progress, which is
 * halved, and with completion, where the file is written, the item created and registered with a
 * device, and the listener told. cancel may come from another thread; it sets a flag under a lock,
 * and completion checks that flag to report an OperationCanceledException instead. Each instance
 * can be started only once.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateFormat;

import androidx.core.os.OperationCanceledException;
import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.PathUtils;
import com.altarel.util.URL;

import app.curation.LocalDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public final class PhotoCollageExporter implements PhotoCollageRenderer.OnRenderProgressListener, PhotoCollageRenderer.OnRenderCompleteListener {
    private PhotoCollageRenderer renderer;
    private PhotoCollage collage;
    private ExportListener exportListener;
    private ProgressListener progressListener;
    /**
     * Guarded by lock, because cancel and the completion check can run on different threads.
     */
    private boolean cancelled;

    private Object lock;

    private HandlerThread workerThread;
    private boolean saveToRealtimes;
    private String title;
    /**
     * Rendering fills only the first half of the reported range; the final 1.0 is sent after the
     * file is written.
     */
    private float progressScale;

    public PhotoCollageExporter(Context context, PhotoCollage collage, int targetWidth) {
        this.collage = collage;

        renderer = new PhotoCollageRenderer(context, collage, targetWidth, false);

        lock = new Object();

        workerThread = new HandlerThread("collage_exporter");
    }

    /*
    ** Internal
    */

    private boolean checkCancelled() {
        // Reads the flag under the lock and, when set, sends the cancel notice itself, so callers
        // must not notify again.
        boolean result;

        synchronized (lock) {
            result = cancelled;
        }

        if (result) {
            notifyCancelled();
        }

        return result;
    }

    private File createOutputFile() {
        File outputDir = AppConfigProvider.getAppConfig().getCollageDirectory();

        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        // A configured name is used as is, even if that file exists; otherwise names like
        // IMG_COL_<millis>.jpg are tried until one is unused.
        String fileName = AppConfigProvider.getAppConfig().getCollageFileName();
        if (fileName != null) {
            return new File(outputDir, fileName);
        }

        while (true) {
            fileName = "IMG_COL_" + System.currentTimeMillis() + ".jpg";

            File file = new File(outputDir, fileName);
            if (!file.exists()) {
                return file;
            }
        }
    }

    private File createRealtimesFile() {
        // The name comes from the collage signature, so exporting the same collage again targets
        // the same cache entry; after a failed write the entry is passed back through
        // restoreAsset.
        String fileName = collage.getSignature();

        fileName += ".jpg";

        return AssetCacheManager.getInstance().removeAsset(fileName, -1L);
    }

    private void notifyCancelled() {
        if (exportListener != null) {
            try {
                exportListener.onExportFinished(PhotoCollageExporter.this, this.collage, null, new OperationCanceledException());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /*
    ** Public
    */

    public void setTitle(String title) {
        this.title = title;
    }

    public void start(boolean saveToRealtimes, ProgressListener progressListener, ExportListener exportListener) {
        this.saveToRealtimes = saveToRealtimes;
        this.progressListener = progressListener;
        this.exportListener = exportListener;

        progressScale = 0.5f;

        // A second start would throw IllegalThreadStateException, because a thread can be started
        // only once.
        workerThread.start();

        // The looper exists only after the thread has started, so this must follow
        // workerThread.start.
        new Handler(workerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                renderer.render(PhotoCollageExporter.this, PhotoCollageExporter.this);
            }
        });
    }

    public void cancel() {
        synchronized (lock) {
            // The renderer is cancelled inside the same lock, so the flag and the renderer's
            // cancel happen together before checkCancelled can read the flag.
            cancelled = true;

            renderer.cancel();
        }
    }

    /*
    ** OnRenderProgressListener
    */

    private void reportProgress(float progress) {
        if (progressListener != null) {
            progressListener.onExportProgress(this, progress);
        }
    }

    @Override
    public void onRenderProgress(PhotoCollageRenderer renderer, float progress) {
        // Example: render progress 0.6 is reported as 0.3.
        reportProgress(progress * progressScale);
    }

    /*
    ** OnRenderCompleteListener
    */

    @Override
    public void onRenderComplete(PhotoCollageRenderer renderer, Bitmap bitmap, Throwable error) {
        // A cancel sends the cancel notice and stops here, so no file is written.
        if (checkCancelled()) {
            workerThread.quit();
            return;
        }

        Exception exception = null;

        File outputFile;
        if (saveToRealtimes) {
            outputFile = createRealtimesFile();
        } else {
            outputFile = createOutputFile();
        }

        FileOutputStream os = null;

        MediaItem item = null;

        try {
            os = new FileOutputStream(outputFile);
            // The JPEG is written at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);

            String filePath = outputFile.getAbsolutePath();

            // Measured after compress; the size feeds the item and its global ID.
            long fileSize = outputFile.length();

            if (saveToRealtimes) {
                // Import into Real Time device

                Device realTimeDevice = DeviceManager.getInstance().getNetworkDevice();

                item = createMediaItem(realTimeDevice, bitmap, fileSize, filePath);
            } else {
                // Import into the local device

                LocalDevice localDevice = DeviceManager.getInstance().findFileDeviceForPath(filePath);
                // When no local device claims the path, the item is built for the network device
                // and not imported.
                if (localDevice != null) {
                    item = createMediaItem(localDevice, bitmap, fileSize, filePath);

                    localDevice.importItem(item, null);
                } else {
                    // Fall back to the network device

                    Device realTimeDevice = DeviceManager.getInstance().getNetworkDevice();

                    item = createMediaItem(realTimeDevice, bitmap, fileSize, filePath);
                }
            }
        } catch (Exception ex) {
            exception = ex;
            // The caught exception replaces the renderer's error argument, so the listener
            // receives the write failure.
            error = ex;

            ex.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            // Only a failed Realtimes export hands its cache entry back; errors from that step are
            // ignored.
            if (exception != null && saveToRealtimes) {
                try {
                    AssetCacheManager.getInstance().restoreAsset(outputFile.getName(), false);
                } catch (Exception ex) {
                }
            }
        }

        reportProgress(1.0f);

        boolean notify = true;
        if (saveToRealtimes) {
            // For the Realtimes path a second cancel check removes the file and skips the normal
            // notice. The local path gives no such check.
            if (checkCancelled()) {
                // Remove the exported file

                outputFile.delete();

                // checkCancelled() has already notified the listener

                notify = false;
            }
        }

        if (notify) {
            notifyListener(item, error);
        }

        // Quitting ends the worker thread's looper after each path that finishes the render.
        workerThread.quit();
    }

    private void notifyListener(MediaItem item, Throwable throwable) {
        if (exportListener != null) {
            try {
                exportListener.onExportFinished(this, this.collage, item, throwable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fills a new MediaItem from the written file: name, size, a global ID from name and size,
     * scanner URI, device key, local URLs and the current time for every date. It then stamps an
     * EXIF comment and date into the file, so the file must already exist at filePath. An EXIF
     * failure is only logged, and the item is still returned.
     */
    public MediaItem createMediaItem(Device device, Bitmap bitmap, long fileSize, String filePath) {
        MediaItem item = new MediaItem();

        String fileName = PathUtils.getFileName(filePath);

        Date date = new Date();

        item.setFileSize(fileSize);
        item.setFileName(fileName);
        item.setGlobalPersistentID(GpidHelper.buildGpidFromLong(fileName, fileSize));
        item.setPersistentID(MediaScanner.getInstance().toScannerUri(filePath));
        item.setDeviceID(device.getKey());
        item.setMediaType(65536);
        item.setAssetURL(URL.fromLocalPath(filePath));
        item.setArtworkURL(URL.fromLocalPath(filePath));
        item.setAssetSource("collage_android");

        if (this.title != null) {
            item.setTitle(this.title);
        }

        item.setDateTaken(date);

        item.setLibraryInsertionDate(date);
        item.setLastPlayedDate(date);

        item.setLastModificationDate(date);

        item.setReleaseDate(date);

        item.setLocalFileLocation(17);
        item.setLocalFileOrigin(1024);
        item.setContainerFileType(14);
        // The bitmap width goes into the width field and the height into the height field.
        item.setVideoHeight(bitmap.getHeight());
        item.setVideoWidth(bitmap.getWidth());

        try {
            ExifInterface exif = new ExifInterface(filePath);
            exif.setAttribute("UserComment", "RT_COLLAGE");
            exif.setAttribute("DateTime", DateFormat.format("yyyy:MM:dd HH:mm:ss", date).toString());
            exif.saveAttributes();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return item;
    }

    /*
    ** Listeners
    */

    public interface ProgressListener {
        void onExportProgress(PhotoCollageExporter exporter, float progress);
    }

    public interface ExportListener {
        void onExportFinished(PhotoCollageExporter exporter, PhotoCollage collage, MediaItem item, Throwable throwable);
    }
}
