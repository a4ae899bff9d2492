/*
 * Runs DefaultEmailService against LocalAnswers, whose interceptor answers each call from the
 * answers map keyed by path and action and records each sent body in sentBodies. Every answer has
 * HTTP status 200, so success or failure is decided only by the JSON body.
 */
package com.gallavio.profile.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallavio.profile.model.Email;
import com.gallavio.sapi.SAPIException;
import com.gallavio.sapi.client.LocalAnswers;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The profile e-mail API: the addresses and their validation status are read from the profile, saving sends the address, errors carry their SAPI code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultEmailServiceTest {

    private final LocalAnswers server = new LocalAnswers();
    private final Map<String, String> answers = server.answers;
    /**
     * Both aliases point into the same LocalAnswers, so answers put here are seen by every service
     * that service() builds.
     */
    private final List<String> sentBodies = server.sentBodies;

    private DefaultEmailService service() {
        return new DefaultEmailService(server);
    }

    @Test
    public void profileEmailsAreReadWithTheirStatusAndAProfileWithoutThemGivesNothing() {
        // The addresses come from user.generic.emails; the user's top-level emails array is empty,
        // so reading that one would give nothing.
        answers.put("/sapi/profile?get", "{\"data\":{\"user\":{\"emails\":[],\"roles\":[],\"generic\":{"
                + "\"userid\":\"bob\",\"emails\":["
                + "{\"address\":\"bob@home.example\",\"status\":\"valid\",\"principal\":true},"
                + "{\"address\":\"bob@work.example\",\"status\":\"not yet validated\",\"principal\":false}]}}}}");
        List<Email> emails = service().getEmails2().blockingGet();
        assertEquals(2, emails.size());
        // Status strings map to enum values, "valid" to VALID and "not yet validated" to
        // NOT_YET_VALIDATED, and the order of the list is kept.
        assertEquals(new Email("bob@home.example", Email.Status.VALID, true), emails.get(0));
        assertEquals(new Email("bob@work.example", Email.Status.NOT_YET_VALIDATED, false), emails.get(1));

        answers.put("/sapi/profile?get", "{\"data\":{\"user\":{\"emails\":[],\"roles\":[],\"generic\":{\"userid\":\"bob\"}}}}");
        // With no emails under generic, the result is null, not an empty list.
        assertNull(service().getEmails2().blockingGet());
    }

    @Test
    public void savingSendsTheAddressAndReadsBackTheSavedEmail() {
        answers.put("/sapi/profile/email?save",
                "{\"data\":{\"email\":{\"address\":\"new@x.example\",\"status\":\"validating\",\"principal\":false}}}");
        Email saved = service().saveEmail("new@x.example").blockingGet();

        // The save request carries only the address, with neither status nor principal.
        assertEquals("{\"data\":{\"email\":{\"address\":\"new@x.example\"}}}", sentBodies.get(0));
        assertEquals("new@x.example", saved.getAddress());
        // Status and principal are taken from the answer, not from what was sent.
        assertEquals(Email.Status.VALIDATING, saved.getStatus());
        assertFalse(saved.getPrincipal());
    }

    @Test
    public void errorAnswersFailEveryCallWithTheirCode() {
        String error = "{\"error\":{\"code\":\"PRO-1107\",\"message\":\"Invalid email\"}}";
        answers.put("/sapi/profile/email?save", error);
        answers.put("/sapi/profile/email?validate", error);
        answers.put("/sapi/profile/email?confirm", error);
        answers.put("/sapi/profile?get", error);
        DefaultEmailService service = service();

        // On an RxJava 2 Completable, blockingGet returns the error it failed with, or null on
        // success, and code() rejects that null.
        assertEquals("PRO-1107", code(service.saveEmail("bad").ignoreElement().blockingGet()));
        assertEquals("PRO-1107", code(service.sendValidationEmail().ignoreElement().blockingGet()));
        assertEquals("PRO-1107", code(service.confirmEmail("t0k").ignoreElement().blockingGet()));
        assertEquals("PRO-1107", code(service.getEmails2().ignoreElement().blockingGet()));
    }

    private static String code(Throwable error) {
        // A null, meaning the call succeeded, fails this check, as does any exception of another
        // type.
        assertTrue("not a SAPI error: " + error, error instanceof SAPIException);
        return ((SAPIException) error).getCode();
    }
}
