package app.montage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import app.db.SourceContext;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHubCallback;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The movie of selected items: the selection must hold 2 to 100 items, and without a valid stories SDK key the movie is refused with a message. */
@RunWith(RobolectricTestRunner.class)
public class MontagePlayerTest {

    private long insertPicture(Table table, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StorageRecord record = table.newRecord();
        record.setField(table.getColumnIndex("media_type"), "picture");
        record.setField(table.getColumnIndex("item_path"), "file://" + file.getAbsolutePath());
        record.setField(table.getColumnIndex("name"), name);
        table.insert(record);
        return (Long) record.getKey();
    }

    @Test
    public void selectionLimitsAndTheClosedKey() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FamilyHubCallback player = MontagePlayer.createForActivity(activity);
        SourceContext gallery = Controller.getInstance().getContentStore().getSourceContext(2048);

        assertFalse(player.onItemsSelected(Arrays.asList(1L), gallery));
        ShadowLooper.idleMainLooper();
        assertEquals("Select at least 2 items to make a movie.", ShadowToast.getTextOfLatestToast());
        List<Long> tooMany = new ArrayList<>();
        for (long i = 0; i < 101; i++) {
            tooMany.add(i);
        }
        assertFalse(player.onItemsSelected(tooMany, gallery));
        ShadowLooper.idleMainLooper();
        assertEquals("You can select up to 100 items for a movie.", ShadowToast.getTextOfLatestToast());

        Table table = gallery.getTable();
        table.open();
        List<Long> ids = Arrays.asList(insertPicture(table, "a.jpg"), insertPicture(table, "b.jpg"));
        try {
            assertTrue(player.onItemsSelected(ids, gallery));
            for (int i = 0; i < 100 && !"The movie could not be played.".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
        } finally {
            // the gallery's table outlives the test's application
            for (Long id : ids) {
                table.delete(id);
            }
        }
        assertEquals("The movie could not be played.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
