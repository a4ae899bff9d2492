/*
 * Builds an UploadAndNotifyTrigger action for one gallery record that is too large to upload,
 * starts it, and records the callbacks it fires in a list. The test expects a single abort flagged
 * as oversized and no commit. The shared upload manager is cleared after each test, so queued work
 * does not reach later tests.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;

import app.db.SourceContext;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Uploading items and then acting on them (as posting to the family does): an item too large to upload ends the action as aborted. */
@RunWith(RobolectricTestRunner.class)
public class UploadAndNotifyTriggerTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void stop() {
        // The upload manager comes from the process-wide Controller, so whatever this test queued
        // would stay there unless it is cleared here.
        Controller.getInstance().getUploadManager().clearAll();
    }

    @Test
    public void oversizedItemAbortsTheAction() throws Exception {
        SourceContext gallery = Controller.getInstance().getContentStore().getSourceById(2048);
        Table table = gallery.getTable();
        table.open();
        // A video on the phone, not backed up, larger than any upload allows.
        StorageRecord record = table.newRecord();
        record.setString(table.getColumnIndex("name"), "long.mp4");
        record.setString(table.getColumnIndex("media_type"), "video");
        record.setString(table.getColumnIndex("item_uri"), "content://media/external/video/media/1");
        // Long.MAX_VALUE / 4 is about 2.3e18 bytes, far over any size an upload accepts.
        record.setLong(table.getColumnIndex("size"), Long.MAX_VALUE / 4);
        record.setLong(table.getColumnIndex("upload_content_status"), 0L);
        record.setLong(table.getColumnIndex("deleted"), 0L);
        record.setLong(table.getColumnIndex("dirty"), 1L);
        table.insert(record);
        Vector<Long> ids = new Vector<>();
        // The action takes the ids of the records to upload; here there is only this one.
        ids.add((Long) record.getKey());
        List<String> results = new ArrayList<>();

        UploadAndNotifyTrigger trigger = new UploadAndNotifyTrigger(Controller.getInstance());
        trigger.startUpload(trigger.createAction(gallery, ids, new UploadAndNotifyTrigger.UploadCallbacks() {
            @Override
            public void onCommit() {
                results.add("commit");
            }

            @Override
            public void onAbort(boolean areErrors, boolean areOverSizedItems) {
                results.add("abort errors=" + areErrors + " oversized=" + areOverSizedItems);
            }
        }), false);

        // The list is checked right after startUpload with no waiting, so the callback must have
        // run before startUpload returned. errors=false shows that the oversize alone caused the
        // abort.
        assertEquals("[abort errors=false oversized=true]", results.toString());
    }
}
