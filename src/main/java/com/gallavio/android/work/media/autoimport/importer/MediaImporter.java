/*
 * Base for importers that scan one MediaStore collection for rows added or modified since a stored
 * per-URI timestamp. call queries the rows oldest-modified first and defers on a recent invalid
 * row. It imports changed rows through LocalItemHandler, re-links rows whose modified time
 * predates the checkpoint to existing records, then advances the checkpoint. Subclasses supply the
 * URI, projection, plugin id and the enabled and included rules; the returned flag becomes the
 * worker's retry decision.
 */
package com.gallavio.android.work.media.autoimport.importer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.android.media2.MediaSourcePlugin;
import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingMonitor;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalFileItem;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public abstract class MediaImporter implements Callable<Boolean> {

    protected final Controller controller;
    protected final Context context;
    private final PendingUploadRepository uploadManager;

    public MediaImporter(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;

        // Created with each importer but used only through insertUploads.
        uploadManager = PendingUploadRepository.getInstance(context);
    }

    /**
     * @return true if a temporarily invalid item was found and the import should be retried
     */
    @Override
    public Boolean call() {
        // The checkpoint is stored in milliseconds, while MediaStore date columns are in seconds,
        // so it is divided by 1000 before comparison.
        int lastCheckTime = (int) (getLastImportTime() / 1000);

        // A row matches if either date is newer than the checkpoint. Example: checkpoint 1000 s,
        // row added 1050 s, modified 900 s still matches through DATE_ADDED.
        StringBuilder whereClause = new StringBuilder()
                .append(MediaStore.MediaColumns.DATE_ADDED).append(" > ?")
                .append(" OR ")
                .append(MediaStore.MediaColumns.DATE_MODIFIED).append(" > ?");

        String[] arguments = new String[]{
                String.valueOf(lastCheckTime),
                String.valueOf(lastCheckTime)
        };

        Cursor cursor = null;

        try {
            // Sorted by DATE_MODIFIED ascending, so a break at a deferred row leaves only
            // later-modified rows unprocessed.
            cursor = context.getContentResolver()
                    .query(getContentUri(), getProjection(), whereClause.toString(), arguments, MediaStore.MediaColumns.DATE_MODIFIED + " ASC");
            // A null cursor counts as "not deferred", so the worker reports success and the
            // checkpoint is unchanged.
            if (cursor == null) {
                return false;
            }


            List<PendingUpload> pendingUploads = new ArrayList<>();

            // maxSourceTime covers every valid row seen; firstNewItemSourceTimeEpochSec only rows
            // whose import was started. Both are in seconds.
            long maxSourceTime = 0;
            long firstNewItemSourceTimeEpochSec = Long.MAX_VALUE;
            boolean deferred = false;
            while (cursor.moveToNext()) {
                if (isInvalidItem(cursor)) {
                    AppLogger.info("ImportHandler", () -> "Found invalid item");

                    // An invalid row older than getItemMaxAge is skipped for good; a younger one
                    // ends the scan so the pass can be retried.
                    if (isExpired(cursor)) {
                        AppLogger.info("ImportHandler", () -> "Item is old -> skipped");
                    } else {
                        AppLogger.info("ImportHandler", () -> "Item is temporarily invalid -> work will be rescheduled");
                        deferred = true;
                        break;
                    }
                } else {
                    long addedTime = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
                    long modifiedTime = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                    // Rows matched only through DATE_ADDED, with DATE_MODIFIED at or below the
                    // checkpoint, go to markDirtyItem instead of a normal import.
                    if (modifiedTime > lastCheckTime) {
                        // true if the file has been just created, false if existing file has been updated
                        boolean isNewItem = (addedTime >= modifiedTime);

                        if (importItem(cursor, isNewItem)) {
                            AppLogger.info("ImportHandler", () -> "Item properly handled, added or updated");
                            // Keeps the oldest source time among started imports; the 12-hour
                            // check below uses it.
                            firstNewItemSourceTimeEpochSec = Math.min(firstNewItemSourceTimeEpochSec, Math.max(addedTime, modifiedTime));
                        }
                    } else {
                        markDirtyItem(cursor);
                    }
                    // Counts rows whether or not importItem started an import, so skipped rows
                    // still advance the checkpoint.
                    maxSourceTime = Math.max(maxSourceTime, Math.max(addedTime, modifiedTime));
                }
            }
            if (!pendingUploads.isEmpty()) {
                uploadManager.insertUploads(pendingUploads);
            }

            if (maxSourceTime > 0) {
                long now = System.currentTimeMillis() / 1000;
                // When deferred, one second is subtracted so the next "> ?" query re-reads rows
                // sharing the latest timestamp. The value is capped at now so future-dated rows
                // cannot push the checkpoint ahead of the clock. Example: max 2000 s, deferred,
                // now 5000 s gives 1999 s, saved as 1999000 ms.
                long lastCheckSecsFromEpoch = Math.min(deferred ? maxSourceTime - 1 : maxSourceTime, now);

                saveLastImportTime(lastCheckSecsFromEpoch * 1000);
            }

            // Example: the oldest started item at 1,000,000 s with now 1,050,000 s gives 50,000 s
            // elapsed, above the 43,200 s (12 h) limit, so the monitor is notified.
            if (firstNewItemSourceTimeEpochSec < Long.MAX_VALUE && firstNewItemSourceTimeEpochSec > 0) {
                long currentTimeEpochSec = System.currentTimeMillis() / 1000;
                long elapsedTimeSec = Math.max(currentTimeEpochSec - firstNewItemSourceTimeEpochSec, 0);
                long maxAllowedTimeSec = TimeUnit.HOURS.toSeconds(12L);
                if (elapsedTimeSec > maxAllowedTimeSec) {
                    AppLogger.error("ImportHandler", () -> String.format(
                            "Detected new auto import trouble (elapsedTime=%d, threshold=%d )",
                            elapsedTimeSec, maxAllowedTimeSec));
                    TroubleShootingMonitor.getInstance().closeAutoImport();
                }
            }
            return deferred;
        } finally {
            // Closing in finally also covers the early return and any exception thrown from the
            // loop.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns true once an import is started; the import runs asynchronously and its errors are
     * only logged, so true does not mean it finished.
     */
    private boolean importItem(Cursor cursor, boolean isNewItem) {
        AppLogger.info("ImportHandler", () -> "Handling local item. isNewItem=" + isNewItem);

        // New rows are skipped entirely when disabled or not included. Updated rows continue with
        // the handler disabled instead.
        if (isNewItem && (!isEnabled() || !isIncluded(cursor))) {
            return false;
        }

        LocalItemHandler handler = new LocalItemHandler(getSourcePlugin(), context);
        handler.setEnabled(isEnabled() && isIncluded(cursor));

        // From API 29 the row is addressed by a content URI built from _ID, and the method always
        // returns true. Earlier versions use the DATA path and return true only if that file
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri uri = Uri.withAppendedPath(getContentUri(), String.valueOf(id));
            handler.importUri(uri, LocalItemHandler.OperationType.Auto, LocalItemHandler.getDefaultTransformer())
                    .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
            return true;
        } else {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    handler.importFile(file, LocalItemHandler.OperationType.Auto, LocalItemHandler.getDefaultTransformer())
                            .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Re-links a row to an existing stored record rather than creating a new one. The handler is
     * disabled, and the record comes from a lookup by folder and size.
     */
    private void markDirtyItem(Cursor cursor) {
        LocalItemHandler handler = new LocalItemHandler(getSourcePlugin(), context);
        handler.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri uri = Uri.withAppendedPath(getContentUri(), String.valueOf(id));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            // The parent folder name and size of this row are the only keys used to find the old
            // record.
            String folderName = Controller.getInstance().getAndroidContext().getParentFolderName(uri);
            StorageRecord oldItem = inferOldUri(getSourcePlugin().getItemTable(), folderName, size);

            // Whatever inferOldUri found, including null, is handed back to the handler as the
            // record for this item.
            handler.setLocalItemTupleRetrieval(new ItemStoreUpdater(oldItem));
            handler.importUri(uri, LocalItemHandler.OperationType.Auto, item -> {
                // Clears dirty_content on the imported record.
                item.setLongField(item.getFieldIndex("dirty_content"), 0L);
                return Unit.INSTANCE;
            }).subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
        } else {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    // Below Q the old record is found through a stored path in the same parent
                    // directory whose file no longer exists.
                    File oldFile = inferOldFile(getSourcePlugin().getItemTable(), file);
                    handler.setLocalItemTupleRetrieval((e, table) -> {
                        return new LocalFileItem(oldFile).createTuple(table);
                    });

                    handler.importFile(file, LocalItemHandler.OperationType.Auto, LocalItemHandler.getDefaultTransformer())
                            .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
                }
            }
        }
    }

    /**
     * Returns the first stored path that contains this file's parent directory, has the same size
     * and no longer exists on disk. Returns null when none qualifies or the query throws; the
     * cursor is closed either way.
     */
    private File inferOldFile(Table table, File file) {
        File f = null;
        RecordCursor result = null;
        // LIKE with surrounding % matches the parent path anywhere in item_path, including deeper
        // subfolders.
        StringBuilder whereClause = new StringBuilder()
                .append("item_path").append(" LIKE '%")
                .append(escapeSql(file.getParent()))
                .append("%'").append(" AND ").append("size")
                .append(" = ").append(file.length());
        try {
            table.open();
            result = table.query(new String[]{"item_path"}, null, whereClause.toString(), null, null, null, null, null, null, true);
            while (result.hasMoreElements()) {
                StorageRecord r = result.nextElement();
                String path = MediaMetadataUtils.getItemPath(r);

                if (path != null) {
                    f = new File(path);
                    if (!f.exists()) {
                        return f;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error("ImportHandler", () -> "Failed to infer old file name", e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return null;
    }

    /**
     * Returns the first record with the same native folder name and size, or null on no match or
     * error.
     */
    private StorageRecord inferOldUri(Table table, String nativeFolderName, Long size) {
        RecordCursor result = null;
        StringBuilder whereClause = new StringBuilder()
                .append("native_folder_name").append(" = '")
                .append(escapeSql(nativeFolderName))
                .append("'").append(" AND ").append("size")
                .append(" = ").append(size);
        try {
            table.open();
            result = table.query(null, null, whereClause.toString(), null, null, null, null, null, null, true);
            while (result.hasMoreElements()) {
                return result.nextElement();
            }
        } catch (Exception e) {
            AppLogger.error("ImportHandler", () -> "Failed to infer old uri", e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return null;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * DATE_ADDED is in seconds and is scaled to milliseconds to compare with getItemMaxAge.
     */
    private boolean isExpired(Cursor cursor) {
        long time = (cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED))) * 1000;
        return (System.currentTimeMillis() - time) > getItemMaxAge();
    }

    private MediaSourcePlugin getSourcePlugin() {
        return (MediaSourcePlugin) controller.getContentStore().getPlugin(getPluginId());
    }

    protected abstract Uri getContentUri();

    protected abstract boolean isEnabled();

    protected abstract String[] getProjection();

    /**
     * Default validity rule: a zero size or a missing DATA path makes the row invalid, and call
     * then defers or skips it.
     */
    protected boolean isInvalidItem(Cursor cursor) {
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        if (size == 0 || path == null) {
            AppLogger.debug("ImportHandler", () -> "Item \"" + maskPath(path) + "\" not valid");
            return true;
        }
        return false;
    }

    protected abstract boolean isIncluded(Cursor cursor);

    /**
     * One minute by default: invalid rows added longer ago are skipped rather than deferring the
     * pass.
     */
    protected long getItemMaxAge() {
        return TimeUnit.MINUTES.toMillis(1);
    }

    protected abstract int getPluginId();

    /**
     * Stored per collection under the content URI string, in milliseconds; the same key
     * refreshScanTime and setScanTimeNow use in the scheduler.
     */
    private long getLastImportTime()  {
        return controller.getMediaSourceManager().getTimestamp(getContentUri().toString());
    }

    private void saveLastImportTime(long time) {
        controller.getMediaSourceManager().saveTimestamp(getContentUri().toString(), time);
    }

    private String maskPath(String path) {
        try {
            return "***" + path.substring(path.lastIndexOf(File.separatorChar));
        } catch (Throwable ignore) {
            return null;
        }
    }

}
