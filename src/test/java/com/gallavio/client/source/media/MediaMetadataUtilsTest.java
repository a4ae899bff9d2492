/*
 * Stores a gallery record with a local item_path and no upload status, then calls
 * removeFromDigitalLifeBatch with that record. The test expects the call to add exactly one
 * operation to each of the two vectors passed in.
 */
package com.gallavio.client.source.media;

import static org.junit.Assert.assertEquals;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An item taken out of the cloud that is still on the phone moves to the local items. */
@RunWith(RobolectricTestRunner.class)
public class MediaMetadataUtilsTest {

    @Test
    public void aLocalItemWithNoUploadStatusIsMovedToTheLocalItems() throws Exception {
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        table.open();
        StorageRecord record = table.newRecord();
        record.setString(table.getColumnIndex("name"), "beach.jpg");
        record.setString(table.getColumnIndex("item_path"), "/sdcard/DCIM/beach.jpg");
        table.insert(record);

        Vector<Table.TupleOperation> itemOps = new Vector<>();
        Vector<Table.TupleOperation> localOps = new Vector<>();
        // The same table is passed as both the item table and the local table, so both collected
        // operations refer to it.
        MediaMetadataUtils.removeFromDigitalLifeBatch(MediaMetadataUtils.findItem(record.getKey(), table),
                table, table, itemOps, localOps);

        assertEquals(1, localOps.size());
        assertEquals(1, itemOps.size());
    }
}
