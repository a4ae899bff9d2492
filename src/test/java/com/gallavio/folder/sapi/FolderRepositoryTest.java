/*
 * Runs FolderRepository against LocalAnswers, which answers each "path?action" key with the JSON
 * put into answers and records each request body. The first test checks the body sent for an id
 * lookup and how folder fields are read, including fields a folder omits. The second checks that
 * an error object fails get, save and add-item calls with a SAPIException carrying the answer's
 * code. It then checks that add-item completes once its answer succeeds.
 */
package com.gallavio.folder.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallavio.folder.model.Folder;
import com.gallavio.sapi.SAPIException;
import com.gallavio.sapi.client.LocalAnswers;

import io.reactivex.Completable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The folders API: server JSON becomes Folder models, and an error in the answer fails the call with its SAPI code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderRepositoryTest {

    /**
     * One LocalAnswers per test instance; answers and sentBodies are taken from it, so puts and
     * reads below act on the same server the repository uses.
     */
    private final LocalAnswers server = new LocalAnswers();
    private final Map<String, String> answers = server.answers;
    private final List<String> sentBodies = server.sentBodies;

    /**
     * Each call builds a new repository over the same server, so answers put earlier still apply.
     */
    private FolderRepository repository() {
        return new FolderRepository(server);
    }

    @Test
    public void foldersByIdsAreReadFromTheServerAnswer() {
        answers.put("/sapi/media/folder?get", "{\"success\":\"true\",\"data\":{\"folders\":["
                + "{\"id\":7,\"name\":\"Trips\",\"magic\":true,\"linkid\":42,\"date\":1600000000000},"
                + "{\"id\":9,\"name\":\"Docs\"}]}}");
        List<Folder> folders = repository().getFoldersByIds(Arrays.asList(7L, 9L)).blockingGet();

        // The ids go out as a JSON array in the order given.
        assertEquals("{\"data\":{\"ids\":[7,9]}}", sentBodies.get(0));
        assertEquals(2, folders.size());
        Folder trips = folders.get(0);
        assertEquals(7, trips.getId());
        assertEquals("Trips", trips.getName());
        assertTrue(trips.isMagic());
        assertEquals(Long.valueOf(42), trips.getLinkid());
        assertEquals(1600000000000L, trips.getDate());
        // The second folder has no magic or linkid fields, so it reads as false and null.
        assertFalse(folders.get(1).isMagic());
        assertNull(folders.get(1).getLinkid());
    }

    @Test
    public void errorAnswersFailWithTheirCode() {
        String error = "{\"error\":{\"code\":\"FOL-1004\",\"message\":\"Folder not found\"}}";
        answers.put("/sapi/media/folder?get", error);
        answers.put("/sapi/media/folder?save", error);
        answers.put("/sapi/media/folder?add-item", error);
        FolderRepository repository = repository();

        // ignoreElement turns each Single into a Completable, so errorCode can treat all three
        // calls alike.
        assertEquals("FOL-1004", errorCode(repository.getFoldersByIds(Arrays.asList(7L)).ignoreElement()));
        assertEquals("FOL-1004", errorCode(repository.createFolder("Trips", 3L).ignoreElement()));
        assertEquals("FOL-1004", errorCode(repository.addToFolder(Arrays.asList(1L), 3L)));

        // Changing only this answer on the same repository shows that the earlier failure does not
        // carry over to the next call.
        answers.put("/sapi/media/folder?add-item", "{\"success\":\"true\"}");
        // Completable.blockingGet returns null when the call completes and returns the Throwable
        // when it fails.
        assertNull(repository.addToFolder(Arrays.asList(1L), 3L).blockingGet());
    }

    private static String errorCode(Completable call) {
        // Returns the error instead of throwing it; a successful call gives null, which then fails
        // the instanceof check with the message below.
        Throwable error = call.blockingGet();
        assertTrue("not a SAPI error: " + error, error instanceof SAPIException);
        return ((SAPIException) error).getCode();
    }
}
