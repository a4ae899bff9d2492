/*
 * Runs the repository from createTrashRepository over LocalAnswers, where every reply has status
 * 200, so the outcome depends on the body alone. blockingGet gives null on success and the
 * failure's Throwable otherwise.
 */
package com.gallavio.trash.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallavio.sapi.SAPIException;
import com.gallavio.sapi.client.LocalAnswers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Emptying the trash: one POST to the media trash, done on an empty or successful answer, failed with the code of an error answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrashRepositoryTest {

    /** The answers of the in-process server. */
    private final LocalAnswers server = new LocalAnswers();

    @Test
    public void emptyingTheTrashSucceedsOrFailsWithTheServerCode() {
        TrashRepository repository = TrashRepositoryKtKt.createTrashRepository(server);

        server.answers.put("/sapi/media/trash?empty", "{\"success\":\"true\"}");
        assertNull(repository.emptyTrash().blockingGet());
        // An empty body must count as success too.
        server.answers.put("/sapi/media/trash?empty", "");
        assertNull(repository.emptyTrash().blockingGet());
        // Each call is one POST with action=empty in its query, recorded as method, path and
        // query.
        assertEquals(List.of("POST /sapi/media/trash?action=empty", "POST /sapi/media/trash?action=empty"), server.requests);

        server.answers.put("/sapi/media/trash?empty", "{\"error\":{\"code\":\"COM-1011\",\"message\":\"Not authenticated\"}}");
        Throwable error = repository.emptyTrash().blockingGet();
        assertTrue("not a SAPI error: " + error, error instanceof SAPIException);
        // The exception carries the SAPI code from the error body.
        assertEquals("COM-1011", ((SAPIException) error).getCode());
    }
}
