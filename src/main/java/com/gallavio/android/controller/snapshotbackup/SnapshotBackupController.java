package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.controller.SnapshotJson;
import com.gallavio.android.media2.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.functional.ValueSupplier;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.RxLogUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.zip.GZIPOutputStream;

/**
 * Snapshot backups are used to save data that is not stored in a common device location/database.
 * <p>
 * They are stored as files in the app internal storage, then uploaded (via import) into the app itself.
 * <p>
 * This component provides a generic way for creating a backup of the given data specified by the generic
 * parameter.
 */
public class SnapshotBackupController<T extends Serializable> {

    /**
     * Per-snapshot-type storage of the enabled flag and the pending state.
     */
    interface BackupSettings {
        /**
         * Checks whether the related functionality is enabled or not.
         */
        boolean isEnabled();

        /**
         * Enables or disables backup.
         */
        void setEnabled(boolean value);

        /**
         * Used to reset state.
         */
        void reset();

        /**
         * Check if a backup was interrupted or not.
         * @return boolean
         */
        boolean isBackupPending();
    }

    /**
     * Persists a summary of the last backup for a snapshot type.
     */
    interface BackupStore<T> {
        /**
         * Saves the specified backup information.
         */
        void saveLastBackupInfo(SnapshotBackupInfo info);

        /**
         * @return the latest backup information, if any.
         */
        SnapshotBackupInfo getLastBackupInfo();

        /**
         * Constructs the backup information from the given snapshot collection.
         */
        SnapshotBackupInfo createInfo(T collection);
    }

    public static class TwinBackupDetected extends Exception {
    }

    private static final String TAG = "SnapshotBackupController";

    private Context context;
    private BackupSettings settings;
    private BackupStore<T> store;
    private ValueSupplier<Single<T>> snapshotSource;
    private ValueSupplier<String> fileNameProvider;

    public SnapshotBackupController(Context context,
                                    ValueSupplier<Single<T>> snapshotSource,
                                    ValueSupplier<String> fileNameProvider,
                                    BackupSettings settings,
                                    BackupStore<T> store) {
        this.context = context;
        this.snapshotSource = snapshotSource;
        this.fileNameProvider = fileNameProvider;
        this.settings = settings;
        this.store = store;
    }

    /**
     * Imports the given backup file. Trying to import a twin backup file
     * results in an exception.
     *
     * @param path String
     */
    private void importBackupFile(String path) throws TwinBackupDetected {
        AppLogger.debug(TAG, () -> "Importing backup file: " + path);

        MediaSourcePlugin source = (MediaSourcePlugin) Controller.getInstance().getContentStore().getSource(256);
        File file = new File(path);
        LocalItemHandler localItemHandler = new LocalItemHandler(source, context);
        localItemHandler.setLocalItemTupleRetrieval((item, content) -> MediaMetadataUtils.findItemByFileName(file, content));
        // Blocks until the import completes; the caller runs on a background scheduler.
        LocalItemHandler.ImportResult importResult = localItemHandler.importFile(file, LocalItemHandler.OperationType.Manual, LocalItemHandler.getDefaultTransformer()).blockingGet();
        // A twin result means the same file content is already present, and it is reported as a
        // failure.
        if (importResult instanceof LocalItemHandler.ImportResult.ImportTwinDetected) {
            throw new TwinBackupDetected();
        }
    }

    /**
     * @return {@code true} if the last backup process has not completed, probably because
     * of missing permissions.
     */
    public boolean isBackupPending() {
        return settings.isBackupPending();
    }

    /**
     * Steps in order: read snapshot, write and import the file, then save the info. The info is
     * saved only when both earlier steps succeed. Errors are logged and still propagate to the
     * subscriber.
     */
    public Completable startBackup() {
        return snapshotSource.get()
                .doOnSubscribe(d -> AppLogger.debug(TAG, "Staring snapshot backup process."))
                .doOnSuccess(calls -> writeAndImport(calls))
                .doOnSuccess(calls -> saveBackupInfo(calls))
                .compose(RxLogUtils.logSingleErrorsWithMessage(TAG, "Error while performing snapshot backup."))
                .ignoreElement()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Resets the state of the controller.
     */
    public void reset() {
        settings.reset();
    }

    /**
     * Builds the backup information from the given snapshot and stores it.
     */
    private void saveBackupInfo(T items) {
        SnapshotBackupInfo info = store.createInfo(items);
        store.saveLastBackupInfo(info);
    }

    /**
     * Writes the given text into a new file in compressed GZIP format.
     *
     * @param text     String to write.
     * @param fileName String
     * @param context  Context for access to file system.
     * @return String the file path.
     */
    private static String writeCompressedFile(String text, String fileName, Context context)
            throws Exception {
        final String filePath = context.getFilesDir().getPath();
        // MODE_PRIVATE overwrites any earlier file of the same name, so each backup replaces the
        // previous one.
        OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        final BufferedOutputStream outputStream = new BufferedOutputStream(new GZIPOutputStream(os));
        OutputStreamWriter utf8OutputStream = new OutputStreamWriter(outputStream);
        utf8OutputStream.write(text);
        // Closing the writer also flushes and finishes the GZIP stream; the file is incomplete
        // until then.
        utf8OutputStream.close();
        return filePath + "/" + fileName;
    }

    private void writeAndImport(T items) throws Exception {
        String backupFilePath = writeCompressedFile(SnapshotJson.toJson(items), fileNameProvider.get(), context);
        importBackupFile(backupFilePath);
    }

    public boolean isEnabled() {
        return settings.isEnabled();
    }

    public void setEnabled(boolean value) {
        settings.setEnabled(value);
    }

    public SnapshotBackupInfo getLastBackupInfo() {
        return store.getLastBackupInfo();
    }

    /**
     * Builds a valid file name that refers to the specified backup file specification using the given extension.
     *
     * @param backupName String the name of the backup: will be used as a descriptive prefix;
     * @param extension  String the file extension, without the prefixed dot;
     * @return a valid file name with the given parameters.
     */
    public static String buildFileName(String backupName, String extension) {
        // For example, "SMS" and "smsbk" give SMS_<model>_<deviceId>.smsbk, so the name is stable
        // per device and repeated backups reuse it.
        return backupName + "_" + Build.MODEL + "_" + Controller.getInstance().getConfiguration().getDeviceId() + "." + extension;
    }
}
