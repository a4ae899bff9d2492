/*
 * Restores a snapshot stored as an item of source 256 into the device. restore first makes sure
 * the item's file is local, downloading it if needed. It then reads the file as gzip-compressed
 * text, turns the text into a T with loader, and turns that into a stream of ControllerResults
 * with mapper. Nothing runs until subscription, and all steps then run on the io scheduler.
 */
package com.gallavio.android.controller;

import android.net.Uri;
import android.os.Build;

import com.gallavio.android.controller.BaseSnapshotBackupController.ControllerResult;
import com.gallavio.android.widget.transfer.DownloadItemConverter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.pending.PendingDownload;
import com.gallavio.transfer.pending.PendingDownloadFactory;
import com.gallavio.util.AppLogger;
import com.gallavio.util.RxLogUtils;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

/**
 * Controller for restoring a snapshot back into the device.
 */
public class SnapshotRestoreController<T> {

    /**
     * Loads a snapshot from its string serialization
     */
    private Function<String, T> loader;

    /**
     * Convert a snapshot in a set of actions to perform.
     */
    private Function<T, Observable<ControllerResult>> mapper;

    /**
     * This is evaluated at construction through the Controller singleton, so Controller must
     * already be initialized.
     */
    protected SourceContext documentsSource = Controller.getInstance().getContentStore().getSourceById(256);

    public SnapshotRestoreController(Function<String, T> loader,
                                     Function<T, Observable<ControllerResult>> mapper) {
        this.loader = loader;
        this.mapper = mapper;
    }

    private Completable restoreCompletable(long recordId) {
        //
        // Downloads the item from the server.
        //
        return Completable.create(emitter -> {
            try {
                Table table = documentsSource.getTable();
                StorageRecord snapshotRecord = MediaMetadataUtils.findItem(recordId, table);
                // A record that is already a local file completes at once, without downloading.
                if (MediaMetadataUtils.isLocalFile(snapshotRecord)) {
                    emitter.onComplete();
                } else {
                    // A forced pending download is converted into a task and run on the current
                    // thread, blocking until it finishes. A null conversion skips the download but
                    // still completes.
                    PendingDownload task = PendingDownloadFactory.createForced(snapshotRecord, documentsSource.getId(), true, null);
                    ItemDownloadTask d = new DownloadItemConverter(Controller.getInstance()).create(task);
                    if (d != null) {
                        d.run();
                    }
                    emitter.onComplete();
                }
            } catch (Exception e) {
                // Exceptions go to onError, so restore fails before the read step runs.
                emitter.onError(e);
            }
        });
    }

    private String readSnapshot(long recordId) throws IOException {
        Table table = documentsSource.getTable();
        StorageRecord snapshotRecord = MediaMetadataUtils.findItem(recordId, table);
        // From Android Q the stored "item_uri" content URI is read when present, falling back to
        // the file path when it is blank. Older versions always read the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String uriString = snapshotRecord.getString(snapshotRecord.getColumnIndex("item_uri"));
            if (StringUtils.isNotBlank(uriString)) {
                Uri uri = Uri.parse(uriString);
                return readUri(uri);
            } else {
                String path = MediaMetadataUtils.getItemPath(snapshotRecord);
                return readFile(new File(path));
            }
        } else {
            String path = MediaMetadataUtils.getItemPath(snapshotRecord);
            return readFile(new File(path));
        }
    }

    /**
     * Steps run in order: download, then read, then loader, then mapper. andThen starts the read
     * only after the download completes, and any error in a step skips the rest. RxLogUtils logs
     * an error but still passes it downstream. Because each step is deferred, subscribeOn(io)
     * moves the download, the read and both functions off the caller's thread.
     */
    protected Observable<ControllerResult> restore(long recordId) {
        //
        // prepare the snapshot if necessary
        //
        return restoreCompletable(recordId)

                //
                // Log
                //
                .doOnSubscribe(disposable -> AppLogger.debug("SnapshotRestoreController",
                        () -> "Starting snapshot restore process."))

                //
                // Read the string (blocking I/O)
                //
                .andThen(Single.fromCallable(() -> readSnapshot(recordId)))

                //
                // Convert the string to an object
                //
                .map(loader)

                //
                // Convert the object into the results of the actions to perform
                //
                .flatMapObservable(mapper)

                .compose(RxLogUtils.logObservableErrorsWithMessage("SnapshotRestoreController",
                        "Error in snapshot restore"))


                .subscribeOn(Schedulers.io());
    }

    private String readFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        // readStream closes the stream after it has read everything.
        return readStream(is);
    }

    private String readUri(Uri uri) throws IOException {
        InputStream is = Controller.getInstance().getContentResolverHelper().openStream(uri);
        return readStream(is);
    }

    private String readStream(InputStream is) throws IOException {
        // The content must be gzip. Otherwise GZIPInputStream fails with a ZipException, which is
        // an IOException, while reading the header.
        BufferedInputStream gzipin = new BufferedInputStream(new GZIPInputStream(is));
        // No charset is given, so the platform default charset decodes the bytes.
        InputStreamReader reader = new InputStreamReader(gzipin);
        BufferedReader in = new BufferedReader(reader);

        StringBuilder sb = new StringBuilder();
        String read;
        // readLine drops line terminators, and each line gets '\n' added back. For example,
        // "a\r\nb" becomes "a\nb\n", so any non-empty result ends with a newline.
        while ((read = in.readLine()) != null) {
            sb.append(read);
            sb.append('\n');
        }
        in.close();

        return sb.toString();
    }

}
