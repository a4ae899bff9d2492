package app.movie;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file of a movie that the story player saved is copied under the movies folder, and its gallery item follows it there. */
@RunWith(RobolectricTestRunner.class)
public class MovieFileStoreTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void aMovieWhoseCopyFailsKeepsItsItemOnTheSavedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File saved = new File(app.getCacheDir(), "story.mp4");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The gallery's item of the saved movie, as its import leaves it.
        Table table = Controller.getInstance().getContentStore().getSource(2048).getTable();
        table.open();
        StorageRecord item = table.newRecord();
        item.setField(table.getColumnIndex("media_type"), "video");
        item.setField(table.getColumnIndex("item_path"), "file://" + saved.getPath());
        item.setField(table.getColumnIndex("name"), "story.mp4");
        table.insert(item);
        // The movies folder can't be made: a file holds the name of its parent.
        File blocked = new File(app.getFilesDir(), "external");
        blocked.createNewFile();

        MovieFileStore.saveMediaFile(item, table, "Holiday", new File(blocked, "Movies"),
                Controller.getInstance().getPlatformHelper());

        String path = MediaMetadataUtils.getItemPath(MediaMetadataUtils.findItem((Long) item.getKey(), table));
        assertTrue(path, new File(path).exists());
    }
}
