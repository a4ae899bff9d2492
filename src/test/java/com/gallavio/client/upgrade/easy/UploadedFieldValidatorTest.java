/*
 * Loads server system information reporting sapiversion 26.0.0 and stores a gallery record with
 * uploaded set to 0. It then runs UploadedFieldValidator.upgrade, which must report true and leave
 * the record's uploaded column null.
 */
package com.gallavio.client.upgrade.easy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upgrade for servers that keep the upload date: items stored as not uploaded get the date unset, to be asked for again. */
@RunWith(RobolectricTestRunner.class)
public class UploadedFieldValidatorTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void notUploadedItemsGetTheDateUnset() throws Exception {
        // The server version is set before the upgrade runs, since the upgrade applies to servers
        // that keep the upload date.
        TestSapiServer.loadSystemInformation("{\"sapiversion\":\"26.0.0\"}");
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        table.open();
        StorageRecord record = table.newRecord();
        record.setString(table.getColumnIndex("name"), "beach.jpg");
        record.setString(table.getColumnIndex("guid"), "77");
        record.setLong(table.getColumnIndex("uploaded"), 0L);
        table.insert(record);

        assertTrue(new UploadedFieldValidator().upgrade());

        StorageRecord stored = MediaMetadataUtils.findItem(record.getKey(), table);
        // getLongOrNull tells a null column apart from the 0 that was stored before the upgrade.
        assertNull(stored.getLongOrNull(table.getColumnIndex("uploaded")));
    }
}
