/*
 * Declares the Room database that stores pending uploads and pending downloads, exposes one DAO
 * for each, and hands out a single process-wide instance built on first use. Schema upgrades from
 * version 1 to 5 go through the chained migration objects, which Room runs in order for the
 * versions it spans.
 */
package com.gallavio.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.gallavio.transfer.pending.PendingDownloadDao;
import com.gallavio.transfer.upload.PendingUploadDao;

public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;
    public abstract PendingUploadDao pendingUploadDao();
    public abstract PendingDownloadDao pendingDownloadDao();
    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore the
     * context. Without a matching migration path, Room drops and recreates the tables, and
     * main-thread queries are permitted.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            RoomDatabase.Builder<AppDatabase> builder =
                    Room.databaseBuilder(context, AppDatabase.class, "fnbl_app_database")
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                            .fallbackToDestructiveMigration().allowMainThreadQueries();
            instance = builder.build();
        }
        return instance;
    }

    public static Migration MIGRATION_1_2 = new Migration(1, 2) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The default of 0 lets existing rows satisfy NOT NULL.
            database.execSQL("ALTER TABLE PendingUpload  ADD COLUMN is_pause_forced INTEGER NOT NULL default 0");
            database.isOpen();
        }
    };

    public static Migration MIGRATION_2_3 = new Migration(2, 3) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // This statement must match the PendingDownload definition and validation in the
            // generated implementation, or opening the upgraded database fails.
            database.execSQL("CREATE TABLE `PendingDownload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `forced_directory` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
            database.isOpen();
        }
    };

    public static Migration MIGRATION_3_4 = new Migration3To4();

    public static Migration MIGRATION_4_5 = new Migration(4, 5) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Two separate statements are used because each ALTER TABLE adds only one column.
            database.execSQL("ALTER TABLE PendingUpload  ADD COLUMN is_mandatory_email_not_set INTEGER NOT NULL default 0");
            database.execSQL("ALTER TABLE PendingUpload  ADD COLUMN is_terms_and_condition_not_accepted INTEGER NOT NULL default 0");
            database.isOpen();
        }
    };
}
