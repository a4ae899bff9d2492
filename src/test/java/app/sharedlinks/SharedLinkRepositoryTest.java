/*
 * Checks a shared link repository built from a media shared links service that talks to a
 * LocalAnswers server, with no network involved. Each test puts canned JSON answers into the
 * server, keyed by path and action, then calls the repository. It then reads back the URLs the
 * server recorded and the request bodies it was sent, to check what was asked for. The
 * MediaRepository handed to the factory is a proxy on which every call throws
 * UnsupportedOperationException. JUnit creates a new test instance for each test, so each test
 * starts with an empty server.
 */
package app.sharedlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaRepository;
import com.gallavio.mediasharedlinks.model.MediaSharedLink;
import com.gallavio.mediasharedlinks.sapi.MediaSharedLinksServiceKtKt;
import com.gallavio.sapi.SAPIException;
import com.gallavio.sapi.client.LocalAnswers;
import com.gallavio.sapi.net.ItemList;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Share links: whether any exist, a page of links with its cursor, and deleting links, with server errors failing the call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedLinkRepositoryTest {

    /**
     * A server error body whose code the tests expect to come back unchanged as the code of a
     * SAPIException.
     */
    private static final String ERROR = "{\"error\":{\"code\":\"MED-1000\",\"message\":\"Invalid request\"}}";
    /**
     * One link as the server sends it: dates in epoch milliseconds and a cover item of type
     * picture; the page test checks each of these fields after mapping.
     */
    private static final String LINK = "{\"id\":31,\"creationdate\":1600000000000,\"from\":1500000000000,"
            + "\"to\":1550000000000,\"numberofmedia\":12,\"url\":\"https://links.example/s/abc\","
            + "\"cover\":{\"id\":501,\"name\":\"IMG_1.jpg\",\"type\":\"picture\"}}";

    /** Answers by path and action: nothing leaves the process. */
    private final LocalAnswers server = new LocalAnswers();

    /**
     * Builds a new repository over the shared server on each call, so a test that makes several
     * calls keeps one instance.
     */
    private SharedLinkRepository repository() {
        // Any method called on this proxy throws UnsupportedOperationException, with the method's
        // name as the message.
        MediaRepository media = (MediaRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MediaRepository.class}, (p, m, a) -> {
                    throw new UnsupportedOperationException(m.getName());
                });
        return SharedLinkRepositoryFactory.create(MediaSharedLinksServiceKtKt.createMediaSharedLinksService(server), media);
    }

    @Test
    public void aPageOfLinksIsReadWithItsCursor() {
        // The answer key joins the path and the action; the page names "page-2" as the cursor for
        // the next page.
        server.answers.put("/sapi/media/set?list-media-sets", "{\"success\":\"true\",\"data\":{\"links\":[" + LINK + "],\"cursor\":\"page-2\"}}");
        List<MediaSharedLink> links = repository().getMediaSharedLinks("page-1").blockingFirst();

        // The first recorded request passes the caller's cursor through unchanged and asks for a
        // page of 100.
        assertEquals("/sapi/media/set", server.urls.get(0).encodedPath());
        assertEquals("list-media-sets", server.urls.get(0).queryParameter("action"));
        assertEquals("page-1", server.urls.get(0).queryParameter("cursor"));
        assertEquals("100", server.urls.get(0).queryParameter("limit"));
        assertEquals(1, links.size());
        MediaSharedLink link = links.get(0);
        // "from" in the JSON is expected to come back as getItemsDateFrom, and the cover's
        // "picture" type as Item.MediaType.Picture.
        assertEquals(31, link.getLinkId());
        assertEquals(12, link.getItemsCount());
        assertEquals(1500000000000L, link.getItemsDateFrom());
        assertEquals("https://links.example/s/abc", link.getUrl());
        assertEquals(501, link.getCover().getItemId());
        assertEquals(Item.MediaType.Picture, link.getCover().getItemMediaType());
        // The returned list is an ItemList that carries the response's cursor for fetching the
        // next page.
        assertEquals("page-2", ((ItemList<MediaSharedLink>) links).cursor());
    }

    @Test
    public void anyLinkAtAllIsAskedForWithOneAndEmptyMeansNone() {
        SharedLinkRepository repository = repository();
        server.answers.put("/sapi/media/set?list-media-sets", "{\"success\":\"true\",\"data\":{\"links\":[" + LINK + "]}}");
        assertTrue(repository.hasSharedLinks().blockingFirst());
        // Asking whether any link exists sends limit 1 and no cursor, because one link is enough
        // to answer.
        assertEquals("1", server.urls.get(0).queryParameter("limit"));
        assertNull(server.urls.get(0).queryParameter("cursor"));

        // Putting the same key again replaces the earlier answer, so every later list call gets an
        // empty page.
        server.answers.put("/sapi/media/set?list-media-sets", "{\"success\":\"true\",\"data\":{\"links\":[]}}");
        assertFalse(repository.hasSharedLinks().blockingFirst());
        // A null cursor asks for the first page; a response with no cursor gives a list whose
        // hasCursor is false.
        List<MediaSharedLink> last = repository.getMediaSharedLinks(null).blockingFirst();
        assertTrue(last.isEmpty());
        assertFalse(((ItemList<MediaSharedLink>) last).hasCursor());
    }

    @Test
    public void deletingSendsTheIdsAndServerErrorsFailTheCalls() {
        SharedLinkRepository repository = repository();
        server.answers.put("/sapi/media/set?delete", "{\"success\":\"true\"}");
        // Completable.blockingGet returns null on completion and returns the error, rather than
        // throwing it, on failure.
        assertNull(repository.removeLinks(Arrays.asList(3L, 4L)).blockingGet());
        assertNull(repository.removeLink(9L).blockingGet());
        // Deleting one link sends the same body shape as deleting several, with its id wrapped in
        // a one-element list.
        assertEquals(Arrays.asList("{\"data\":{\"ids\":[3,4]}}", "{\"data\":{\"ids\":[9]}}"), server.sentBodies);

        server.answers.put("/sapi/media/set?delete", ERROR);
        server.answers.put("/sapi/media/set?list-media-sets", ERROR);
        assertEquals("MED-1000", code(repository.removeLinks(Arrays.asList(3L)).blockingGet()));
        // ignoreElements turns the Observable into a Completable, so blockingGet hands back the
        // error to inspect.
        assertEquals("MED-1000", code(repository.hasSharedLinks().ignoreElements().blockingGet()));
        assertEquals("MED-1000", code(repository.getMediaSharedLinks(null).ignoreElements().blockingGet()));
    }

    /**
     * Fails the test, naming the error, unless it is a SAPIException, and returns its code.
     */
    private static String code(Throwable error) {
        assertTrue("not a SAPI error: " + error, error instanceof SAPIException);
        return ((SAPIException) error).getCode();
    }
}
