/*
 * Tests goToDate of the picture-of-the-day controller from ServiceFactory, which reports through
 * two callbacks that the helper collects into lists. With no picture stored, only the failure
 * callback must fire. After a picture built with DAY is stored and three picture rows are inserted
 * around DAY, the found callback must receive the key of the closest row. StoredPicture.remove
 * runs before and after each test, and the rows are deleted in finally.
 */
package com.gallavio.android.controller.picoftheday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.di.ServiceFactory;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.picoftheday.MergedProvider;
import com.gallavio.picoftheday.PicOfTheDay;
import com.gallavio.picoftheday.StoredPicture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** "Go to date" of the picture of the day: the gallery item taken closest to the picture's day is found; without one the caller hears of the error. */
@RunWith(RobolectricTestRunner.class)
public class PicOfTheDayGoToDateControllerTest {

    /**
     * A fixed millisecond value that both the stored picture and the rows' creation dates are
     * built from.
     */
    private static final long DAY = 1_600_000_000_000L;

    @Before
    @After
    public void removeTheStoredPicture() {
        StoredPicture.remove();
    }

    private static void goToDate(List<Object> found, List<Object> failed) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The method references add whatever each callback receives to its list.
        ServiceFactory.createPicOfTheDayController(app).goToDate(found::add, failed::add);
        // Up to 100 rounds of 50 ms sleep plus 1 s of looper idling; stops once either callback
        // has fired.
        for (int i = 0; i < 100 && found.isEmpty() && failed.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void findsTheItemTakenClosestToThePicturesDay() throws Exception {
        // The gallery's table may still hold the pictures of an earlier test.
        ScreenTestSupport.freshApp();
        List<Object> found = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        goToDate(found, failed);
        assertTrue(found.isEmpty());
        // Exactly one failure, and no result, when no picture is stored.
        assertEquals(1, failed.size());

        // The picture of the day is built with DAY and stored through the repository, where the
        // controller can find it.
        ServiceFactory.createPicOfTheDayRepository().mergeAndStore(new PicOfTheDay(null,
                new MergedProvider(null, 42L), null, System.currentTimeMillis(), DAY, false, false, null));
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getTable();
        // The table is opened before records are made.
        table.open();
        List<Object> keys = new ArrayList<>();
        try {
            // Offsets of -20, +1 and +30 hours (3,600,000 ms each) put the rows 20, 1 and 30 hours
            // from DAY, so the second row is the closest.
            for (long offset : new long[] {-20 * 3_600_000L, 3_600_000L, 30 * 3_600_000L}) {
                StorageRecord record = table.newRecord();
                record.setField(table.getColumnIndex("media_type"), "picture");
                // Only the creation date differs between the rows.
                record.setField(table.getColumnIndex("creation_date"), DAY + offset);
                table.insert(record);
                keys.add(record.getKey());
            }
            // Cleared so the failure from the first call does not end the second poll at once.
            found.clear();
            failed.clear();
            goToDate(found, failed);
            // keys.get(1) is the row at +1 hour.
            assertEquals(keys.get(1), found.get(0));
        } finally {
            // The rows are removed even when an assertion fails, so later tests do not find them
            // in the table.
            for (Object key : keys) {
                table.delete(key);
            }
        }
    }
}
