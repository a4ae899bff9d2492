/*
 * Inserts a record into a fresh media table whose item_path points at a file that never exists,
 * with no upload state set. It then runs MediaMetadataIntegrityChecker.checkItems and expects
 * findItem to return null for the record's key.
 */
package com.gallavio.client.source.media;

import static org.junit.Assert.assertNull;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An item that was never uploaded and whose file is gone from the phone leaves the table. */
@RunWith(RobolectricTestRunner.class)
public class MediaMetadataIntegrityCheckerTest {

    @Test
    public void aNeverUploadedItemWhoseFileIsGoneIsDeleted() throws Exception {
        MediaMetadata2 metadata = new MediaMetadata2("checked_pictures");
        Table table = metadata.getTable3();
        table.open();
        StorageRecord record = table.newRecord();
        record.setString(table.getColumnIndex("name"), "beach.jpg");
        // No file is ever written at this path, so the checker finds it missing.
        record.setString(table.getColumnIndex("item_path"), "/sdcard/DCIM/beach.jpg");
        record.setLong(table.getColumnIndex("size"), 1024L);
        record.setLong(table.getColumnIndex("deleted"), 0L);
        table.insert(record);

        new MediaMetadataIntegrityChecker(metadata).checkItems();

        assertNull(MediaMetadataUtils.findItem(record.getKey(), table));
    }
}
