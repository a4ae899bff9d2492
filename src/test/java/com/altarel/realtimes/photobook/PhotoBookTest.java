/*
 * Checks how a PhotoBook chooses its hero photos, its cover and its title, either from a list of
 * media items or from a story. Each test builds photos with the photo helper, whose signature
 * bytes, score and sharpness go into the curation info the book reads. It then constructs a book
 * and compares the book's hero items, cover and title with expected values. setUp hands the
 * Robolectric application to the shared AppSession before any book is made, and tearDown clears it
 * again, so no later test sees this application.
 */
package com.altarel.realtimes.photobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.ui.application.AppSession;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.Location;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Curation: a photo book keeps the best photos, drops videos, near duplicates, blurry and small ones, and is titled after its places or its date. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBookTest {

    /**
     * Base creation time in epoch milliseconds; the photos below lie seconds or hours after it.
     */
    private static final long T0 = 1_591_000_000_000L;

    /**
     * Builds a photo whose height is three quarters of its width (2000 gives 1500, 100 gives 75)
     * and whose eight-byte signature repeats one pattern byte, so photos given the same pattern
     * get equal signatures; score and sharpness go into its curation info.
     */
    private static MediaItem photo(String id, long time, int width, byte pattern, float score, float sharpness) {
        MediaItem item = new MediaItem(MediaType.PHOTO, id);
        item.setCreationDate(new Date(time));
        item.setWidth(width);
        item.setHeight(width * 3 / 4);
        byte[] bytes = new byte[8];
        Arrays.fill(bytes, pattern);
        item.setCurationInfo(new CurationInfo(new Signature(bytes), score, sharpness, 0f, "2c", false));
        return item;
    }

    /** The SDK's initialization hands the application to its session before the key is checked. */
    @Before
    public void setUp() {
        AppSession.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppSession.getInstance().setApplication(null);
    }

    @Test
    public void selectsTheBestPhotosInTimeOrder() {
        List<MediaItem> items = new ArrayList<>();
        // first and twin share one signature pattern and lie two seconds apart; the expected
        // heroes keep only twin, the one with the higher score.
        MediaItem first = photo("first", T0, 2000, (byte) 0x0F, 0.5f, 0.5f);
        MediaItem betterTwin = photo("twin", T0 + 2_000, 2000, (byte) 0x0F, 0.9f, 0.5f);
        // Negative sharpness; this photo is expected to be left out of the heroes.
        MediaItem blurry = photo("blurry", T0 + 3_600_000, 2000, (byte) 0x33, 0.8f, -1f);
        // Width 100 (height 75); this photo is expected to be left out as too small.
        MediaItem small = photo("small", T0 + 7_200_000, 100, (byte) 0x55, 0.8f, 0.5f);
        MediaItem last = photo("last", T0 + 10_800_000, 2000, (byte) 0xF0, 0.3f, 0.5f);
        // The video has no curation info and is expected to stay out of the heroes.
        MediaItem video = new MediaItem(MediaType.VIDEO, "video");
        video.setCreationDate(new Date(T0 + 1_000));
        // The items are added out of time order, so the expected hero order shows that the book
        // sorts by creation date.
        items.addAll(Arrays.asList(last, video, small, first, blurry, betterTwin));

        // Null title and a limit of 10, which is more than the two photos that survive.
        PhotoBook book = new PhotoBook(items, null, 10);

        assertEquals(Arrays.asList(betterTwin, last), book.getHeroItems());
        assertTrue(book.getHeroItems().contains(book.getCoverPhoto()));
        // With a null title and no locations, the expected title is the photos' date.
        assertEquals("Jun 1, 2020", book.getTitle());

        // A limit of 1 keeps only the highest-scored photo, and a given title is used as it is.
        PhotoBook one = new PhotoBook(items, "Summer", 1);
        assertEquals(Arrays.asList(betterTwin), one.getHeroItems());
        assertEquals("Summer", one.getTitle());
    }

    @Test
    public void fillsAStorysBookFromItsUnselectedScenesWithTheBestAsCover() {
        MediaItem early = photo("early", T0, 2000, (byte) 0x0F, 0.3f, 0.5f);
        MediaItem best = photo("best", T0 + 3_600_000, 2000, (byte) 0xF0, 0.9f, 0.5f);
        Story story = new Story(StoryType.HOME_EVENT, Arrays.asList(early, best), "Trip");
        story.setScenes(Arrays.asList(new Scene(early, 0L, 4000L), new Scene(best, 0L, 4000L)));

        PhotoBook book = new PhotoBook(story, 5);

        assertEquals(Arrays.asList(early, best), book.getHeroItems());
        assertEquals(best, book.getCoverPhoto());
    }

    @Test
    public void titlesTheBookAfterThePlacesOfItsPhotos() {
        MediaItem beach = photo("beach", T0, 2000, (byte) 0x0F, 0.5f, 0.5f);
        beach.setLocation(place(91.98, 21.43, "Cox's Bazar"));
        MediaItem inani = photo("inani", T0 + 7_200_000, 2000, (byte) 0xF0, 0.5f, 0.5f);
        inani.setLocation(place(92.04, 21.23, "Inani Beach"));

        assertEquals("Inani Beach - Cox's Bazar", new PhotoBook(Arrays.asList(inani, beach), null, 5).getTitle());
        assertEquals("Cox's Bazar", new PhotoBook(Arrays.asList(beach), "", 5).getTitle());
    }

    private static Location place(double longitude, double latitude, String name) {
        Location location = new Location(longitude, latitude);
        location.setPlacename(name);
        return location;
    }
}
