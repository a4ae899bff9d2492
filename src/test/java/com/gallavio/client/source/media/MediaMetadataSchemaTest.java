/*
 * Writes a record the way the earliest schema did, with a server URL in item_path, then runs
 * upgradeSchema from version "0". Reading the record back by key must show the URL moved to
 * item_remote_url and item_path left as an empty string.
 */
package com.gallavio.client.source.media;

import static org.junit.Assert.assertEquals;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.MetadataTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first metadata version kept server addresses in the path columns; the upgrade moves them to their own. */
@RunWith(RobolectricTestRunner.class)
public class MediaMetadataSchemaTest {

    @Test
    public void theUpgradeKeepsTheItemsServerAddress() throws Exception {
        MediaMetadataSchema schema = new MediaMetadataSchema("legacy_pictures");
        MetadataTable table = schema.getMetadata();
        table.open();
        StorageRecord record = table.newRecord();
        record.setString(table.getColumnIndex("name"), "beach.jpg");
        record.setString(table.getColumnIndex("item_path"), "http://localhost/files/beach.jpg");
        table.insert(record);

        // Passing "0" as the stored version makes the upgrade start from the first metadata
        // version.
        schema.upgradeSchema("0");

        StorageRecord upgraded = MediaMetadataUtils.findItem(record.getKey(), table);
        assertEquals("", upgraded.getString(table.getColumnIndex("item_path")));
        assertEquals("http://localhost/files/beach.jpg", upgraded.getString(table.getColumnIndex("item_remote_url")));
    }
}
