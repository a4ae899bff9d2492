/*
 * Feeds lists of MediaItem into StoryBuilder.createStory and checks the kind of Story that comes
 * back. Items that carry CurationInfo should give a HOME_EVENT story whose heroes are the kept
 * photos, in time order. Items without it, here 30 photos and one video, should give an AD_HOC
 * story with one scene per item, sorted by time, with 20 of the scenes selected. setUp hands the
 * Robolectric application to AppSession before any story is built, and tearDown clears it again.
 */
package app.media.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.ui.application.AppSession;
import com.altarel.realtimes.CurationInfo;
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

/** The story of an album's movie: analysed items make an event story of its best photos; others a story of scenes in time order. */
@RunWith(RobolectricTestRunner.class)
public class StoryBuilderTest {

    /**
     * Base creation time in epoch milliseconds; every item's date is an offset from it.
     */
    private static final long T0 = 1_591_000_000_000L;

    /**
     * All photos are 2000 by 1500; a pattern of 0 leaves the item without curation info, and any
     * other pattern fills an 8-byte signature used together with the score and sharpness.
     */
    private static MediaItem photo(String id, long time, byte pattern, float score, float sharpness) {
        MediaItem item = new MediaItem(MediaType.PHOTO, id);
        item.setCreationDate(new Date(time));
        item.setWidth(2000);
        item.setHeight(1500);
        if (pattern != 0) {
            byte[] bytes = new byte[8];
            Arrays.fill(bytes, pattern);
            item.setCurationInfo(new CurationInfo(new Signature(bytes), score, sharpness, 0f, "2c", false));
        }
        return item;
    }

    /** The SDK's initialization hands the application to its session before the key is checked. */
    @Before
    public void setUp() {
        AppSession.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Clears the session's application so no later test inherits it.
        AppSession.getInstance().setApplication(null);
    }

    @Test
    public void analysedItemsMakeAnEventOfTheBestPhotos() {
        // first and twin share signature 0x0F and lie 2 seconds apart, with twin scoring 0.9
        // against 0.5; blurry has sharpness -1, and last comes three hours after T0.
        MediaItem first = photo("first", T0, (byte) 0x0F, 0.5f, 0.5f);
        MediaItem betterTwin = photo("twin", T0 + 2_000, (byte) 0x0F, 0.9f, 0.5f);
        MediaItem blurry = photo("blurry", T0 + 3_600_000, (byte) 0x33, 0.8f, -1f);
        MediaItem last = photo("last", T0 + 10_800_000, (byte) 0xF0, 0.3f, 0.5f);

        // Items go in out of time order and in a mutable list.
        Story story = StoryBuilder.createStory(new ArrayList<>(Arrays.asList(last, first, blurry, betterTwin)), "Beach");

        assertEquals(StoryType.HOME_EVENT, story.getStoryType());
        assertEquals("Beach", story.getTitle());
        // Only twin and last remain as heroes, in creation order: T0 + 2 s, then T0 + 3 h.
        assertEquals(Arrays.asList(betterTwin, last), story.getHeroItems());
    }

    @Test
    public void anEmptyAlbumMakesAStoryWithoutHeroes() {
        // An empty album still yields a story, with an empty hero list.
        Story story = StoryBuilder.createStory(new ArrayList<>(), "Empty");

        assertTrue(story.getHeroItems().isEmpty());
    }

    @Test
    public void otherItemsMakeScenesInTimeOrder() {
        List<MediaItem> items = new ArrayList<>();
        // Photo p0 is dated T0 + 29 min and p29 is dated T0, so the input runs newest first;
        // pattern 0 leaves them all uncurated.
        for (int i = 0; i < 30; i++) {
            items.add(photo("p" + i, T0 + (29 - i) * 60_000L, (byte) 0, 0f, 0f));
        }
        MediaItem video = new MediaItem(MediaType.VIDEO, "video");
        // The video is the latest item, at T0 + 30 min, so it should sort into the last scene.
        video.setCreationDate(new Date(T0 + 30 * 60_000L));
        video.setDuration(12_000);
        items.add(video);

        Story story = StoryBuilder.createStory(items, "Album");

        assertEquals(StoryType.AD_HOC, story.getStoryType());
        List<Scene> scenes = story.getScenes();
        // Each of the 31 items becomes exactly one scene.
        assertEquals(31, scenes.size());
        int selected = 0;
        for (int i = 0; i < scenes.size(); i++) {
            if (i > 0) {
                assertTrue(scenes.get(i - 1).getMediaItem().getCreationDate().getTime()
                        <= scenes.get(i).getMediaItem().getCreationDate().getTime());
            }
            selected += scenes.get(i).isSelected() ? 1 : 0;
        }
        assertEquals(20, selected);
        // The video scene lasts 5000 ms although the clip is 12000 ms long, and the first photo
        // scene lasts 4000 ms.
        assertEquals(5_000, scenes.get(30).getDuration());
        assertEquals(4_000, scenes.get(0).getDuration());
    }
}
