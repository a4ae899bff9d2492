/*
 * Room migration from version 3 to 4 that rebuilds the PendingUpload and PendingDownload tables in
 * place. For each table it copies every row into memory, drops the table, recreates it with the
 * new layout and writes the saved rows back with parameterized inserts. Reading must come before
 * the drop because the drop discards the data. The uploads table is fully rebuilt before the
 * downloads table is touched.
 */
package com.gallavio.room;

import android.database.Cursor;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.gallavio.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class Migration3To4 extends Migration {

    public Migration3To4() {
        super(3, 4);
    }

    /**
     * Runs the read, drop, recreate and reinsert cycle for uploads, then for downloads. If any
     * step throws, the exception leaves before the completion log line, so that line only appears
     * after a full run.
     */
    @Override
    public void migrate(SupportSQLiteDatabase database) {
        AppLogger.info("Migration_3_4", "Migration from 3 to 4 started.");
        List<PendingUploadRow> uploads = readUploads(database);
        createUploadTable(database);
        insertUploads(database, uploads);
        List<PendingDownloadRow> downloads = readDownloads(database);
        createDownloadTable(database);
        insertDownloads(database, downloads);
        AppLogger.info("Migration_3_4", "Migration from 3 to 4 completed.");
    }

    /**
     * Binds values in the exact order of the statement's column list, so the array order must
     * match it. The new composite primary key means two saved rows sharing item_id and
     * refreshable_id make execSQL throw on the second.
     */
    private void insertUploads(SupportSQLiteDatabase database, List<PendingUploadRow> uploads) {
        for (PendingUploadRow upload : uploads) {
            database.execSQL("INSERT INTO `PendingUpload` (item_id, refreshable_id, date, media_type, is_manual, is_forced, is_large_item, is_low_priority, is_failed, is_server_full, is_pause_forced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{upload.itemId, upload.refreshableId, upload.date, upload.mediaType, upload.isManual, upload.isForced, upload.isLargeItem, upload.isLowPriority, upload.isFailed, upload.isServerFull, upload.isPauseForced});
        }
    }

    /**
     * Reads columns by position, not by name, so it relies on SELECT * returning item_id,
     * refreshable_id, date, media_type, then the seven flags in this order. The cursor is closed
     * even if a read throws. An empty table gives an empty list, and the insert loop then does
     * nothing.
     */
    private List<PendingUploadRow> readUploads(SupportSQLiteDatabase database) {
        List<PendingUploadRow> uploads = new ArrayList<>();
        try (Cursor cursor = database.query("SELECT * FROM `PendingUpload`")) {
            while (cursor.moveToNext()) {
                Long itemId = cursor.getLong(0);
                Long refreshableId = cursor.getLong(1);
                Long date = cursor.getLong(2);
                String mediaType = cursor.getString(3);
                Long isManual = cursor.getLong(4);
                Long isForced = cursor.getLong(5);
                Long isLargeItem = cursor.getLong(6);
                Long isLowPriority = cursor.getLong(7);
                Long isFailed = cursor.getLong(8);
                Long isServerFull = cursor.getLong(9);
                Long isPauseForced = cursor.getLong(10);

                uploads.add(new PendingUploadRow(itemId, refreshableId, date, mediaType, isManual, isForced, isLargeItem, isLowPriority, isFailed, isServerFull, isPauseForced));
            }
        }
        return uploads;
    }

    /**
     * The DROP has no IF EXISTS, so the table must exist or execSQL throws. After the drop, IF NOT
     * EXISTS never finds a table, so the create always runs. Every column except media_type is NOT
     * NULL.
     */
    private void createUploadTable(SupportSQLiteDatabase database) {
        database.execSQL("DROP TABLE `PendingUpload`");
        database.execSQL("CREATE TABLE IF NOT EXISTS `PendingUpload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_server_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
    }

    /**
     * Same positional read as readUploads, but with twelve columns: forced_directory at index 4
     * shifts the flags to 5 through 11, and index 10 holds the device-full flag.
     */
    private List<PendingDownloadRow> readDownloads(SupportSQLiteDatabase database) {
        List<PendingDownloadRow> downloads = new ArrayList<>();
        try (Cursor cursor = database.query("SELECT * FROM `PendingDownload`")) {
            while (cursor.moveToNext()) {
                Long itemId = cursor.getLong(0);
                Long refreshableId = cursor.getLong(1);
                Long date = cursor.getLong(2);
                String mediaType = cursor.getString(3);
                String forcedDirectory = cursor.getString(4);
                Long isManual = cursor.getLong(5);
                Long isForced = cursor.getLong(6);
                Long isLargeItem = cursor.getLong(7);
                Long isLowPriority = cursor.getLong(8);
                Long isFailed = cursor.getLong(9);
                Long isDeviceFull = cursor.getLong(10);
                Long isPauseForced = cursor.getLong(11);

                downloads.add(new PendingDownloadRow(itemId, refreshableId, date, mediaType, forcedDirectory, isManual, isForced, isLargeItem, isLowPriority, isFailed, isDeviceFull, isPauseForced));
            }
        }
        return downloads;
    }

    /**
     * Recreates PendingDownload with media_type and forced_directory as its nullable columns and
     * the same composite key. The same must-exist rule applies to the DROP.
     */
    private void createDownloadTable(SupportSQLiteDatabase database) {
        database.execSQL("DROP TABLE `PendingDownload`");
        database.execSQL("CREATE TABLE IF NOT EXISTS `PendingDownload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `forced_directory` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
    }

    /**
     * Mirrors insertUploads with twelve bound values.
     */
    private void insertDownloads(SupportSQLiteDatabase database, List<PendingDownloadRow> downloads) {
        for (PendingDownloadRow download : downloads) {
            String INSERT_QUERY = "INSERT INTO `PendingDownload` (item_id, refreshable_id, date, media_type, forced_directory, is_manual, is_forced, is_large_item, is_low_priority, is_failed, is_device_full, is_pause_forced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            database.execSQL(INSERT_QUERY, new Object[]{download.itemId, download.refreshableId, download.date, download.mediaType, download.forcedDirectory, download.isManual, download.isForced, download.isLargeItem, download.isLowPriority, download.isFailed, download.isDeviceFull, download.isPauseForced});
        }
    }

    /**
     * Carries one PendingUpload row from readUploads to insertUploads. Flags stay as Long and are
     * bound back unchanged.
     */
    class PendingUploadRow {
        Long itemId;
        Long refreshableId;
        Long date;
        String mediaType;
        Long isManual;
        Long isForced;
        Long isLargeItem;
        Long isLowPriority;
        Long isFailed;
        Long isServerFull;
        Long isPauseForced;

        public PendingUploadRow(Long itemId, Long refreshableId, Long date, String mediaType, Long isManual, Long isForced, Long isLargeItem, Long isLowPriority, Long isFailed, Long isServerFull, Long isPauseForced) {
            this.itemId = itemId;
            this.refreshableId = refreshableId;
            this.date = date;
            this.mediaType = mediaType;
            this.isManual = isManual;
            this.isForced = isForced;
            this.isLargeItem = isLargeItem;
            this.isLowPriority = isLowPriority;
            this.isFailed = isFailed;
            this.isServerFull = isServerFull;
            this.isPauseForced = isPauseForced;
        }
    }

    /**
     * Download counterpart of PendingUploadRow, adding forcedDirectory and carrying isDeviceFull
     * in place of isServerFull.
     */
    class PendingDownloadRow {
        Long itemId;
        Long refreshableId;
        Long date;
        String mediaType;
        String forcedDirectory;
        Long isManual;
        Long isForced;
        Long isLargeItem;
        Long isLowPriority;
        Long isFailed;
        Long isDeviceFull;
        Long isPauseForced;

        public PendingDownloadRow(Long itemId, Long refreshableId, Long date, String mediaType, String forcedDirectory, Long isManual, Long isForced, Long isLargeItem, Long isLowPriority, Long isFailed, Long isDeviceFull, Long isPauseForced) {
            this.itemId = itemId;
            this.refreshableId = refreshableId;
            this.date = date;
            this.mediaType = mediaType;
            this.forcedDirectory = forcedDirectory;
            this.isManual = isManual;
            this.isForced = isForced;
            this.isLargeItem = isLargeItem;
            this.isLowPriority = isLowPriority;
            this.isFailed = isFailed;
            this.isDeviceFull = isDeviceFull;
            this.isPauseForced = isPauseForced;
        }
    }
}
