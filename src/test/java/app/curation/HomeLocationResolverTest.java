package app.curation;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The place names that the resolver fills in for the media library's geotagged items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeLocationResolverTest {

    @Before
    public void setUp() {
        AppSession.getInstance().setApplication(RuntimeEnvironment.getApplication());
        NotificationCenter.acquire();
        MediaLibrary.acquire(RuntimeEnvironment.getApplication());
        DeviceManager.init(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        DeviceManager.release();
        MediaLibrary.release();
        NotificationCenter.release();
        AppSession.getInstance().setApplication(null);
    }

    /** Saves a photo of the same picture (one persistent id) at the same place, with the place's name or without. */
    private static void save(String place) throws Exception {
        MediaItem item = new MediaItem();
        item.setGlobalPersistentID("g1");
        item.setLatitude(23.81);
        item.setLongitude(90.41);
        item.setLocationName(place);
        CountDownLatch saved = new CountDownLatch(1);
        MediaLibrary.getInstance().saveEntity(item, (lib, error) -> saved.countDown());
        saved.await(10, TimeUnit.SECONDS);
    }

    /** A photo without a place name takes the name known for the same picture, and stays in the library. */
    @Test
    public void aKnownPlaceNameIsStoredOnTheItem() throws Exception {
        save("Dhaka");
        save(null);

        HomeLocationResolver.getInstance().runResolution();
        // The library runs its writes in order, so an empty delete behind the resolver's tells when they are done.
        CountDownLatch done = new CountDownLatch(1);
        MediaLibrary.getInstance().deleteEntities(new ArrayList<MediaItem>(), (lib, error) -> done.countDown());
        done.await(10, TimeUnit.SECONDS);

        List<?> items = MediaLibrary.getInstance().executeBlockingQuery(new MediaQuery(0));
        assertEquals(2, items.size());
        for (Object item : items) {
            assertEquals("Dhaka", ((MediaItem) item).getLocationName());
        }
    }
}
