/*
 * Fills the table of the gallery source (id 2048) with backed-up picture records one at a time and
 * asks the space saver whether storage is full. It must answer no with 499 such records and yes
 * once the 500th is inserted.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.platform.PlatformLocator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's storage counts as full once it holds the branded number (storage_full_threshold, 500) of backed-up items that could be freed. */
@RunWith(RobolectricTestRunner.class)
public class SpaceSaverControllerTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void phoneWithThresholdBackedUpItemsIsFull() throws Exception {
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        table.open();
        for (int i = 1; i <= 500; i++) {
            // The check runs just before the 500th insert, when 499 records exist, so a threshold
            // of anything below 500 would fail the test.
            if (i == 500) {
                assertFalse(PlatformLocator.getSpaceSaverController().isStorageFull());
            }
            // A picture on the phone that is backed up: the space saver could free it.
            StorageRecord record = table.newRecord();
            record.setString(table.getColumnIndex("name"), "p" + i + ".jpg");
            // Each record gets its own name, uri and guid, so the 500 inserts are distinct items.
            record.setString(table.getColumnIndex("item_uri"), "content://media/external/images/media/" + i);
            record.setString(table.getColumnIndex("guid"), "g" + i);
            record.setLong(table.getColumnIndex("size"), 1000L);
            // These status values, with deleted, dirty and dirty_content at 0, are what make the
            // record the backed-up, unchanged item that the comment above describes.
            record.setLong(table.getColumnIndex("upload_content_status"), 2L);
            record.setLong(table.getColumnIndex("deleted"), 0L);
            record.setLong(table.getColumnIndex("dirty"), 0L);
            record.setLong(table.getColumnIndex("dirty_content"), 0L);
            table.insert(record);
        }
        assertTrue(PlatformLocator.getSpaceSaverController().isStorageFull());
    }
}
