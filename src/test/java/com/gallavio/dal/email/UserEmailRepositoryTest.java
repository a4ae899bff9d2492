/*
 * Checks that UserEmailRepository keeps a later server list after an earlier save to its store has
 * failed, and that getEmails emits the stored list and then completes when the service errors. The
 * store keeps its list in memory, and its first save throws a JSONException. service(...) builds
 * an EmailService whose getEmails2 returns the Maybe it was given. The repository lives in a
 * static field, so dropRepository clears that field before and after each test. Each getInstance
 * call then builds a new repository with that test's service and store.
 */
package com.gallavio.dal.email;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.profile.model.Email;
import com.gallavio.profile.sapi.EmailService;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The profile's e-mail addresses: the stored list, then the server's, which the phone keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserEmailRepositoryTest {

    /**
     * The one address that every test serves or stores, so assertions compare against a
     * one-element list.
     */
    private static final Email HOME = new Email("bob@home.example", Email.Status.VALID, true);

    /**
     * What the store currently holds; a test may seed it directly before the repository reads it,
     * and assertions read it after saves.
     */
    private final List<Email> stored = new ArrayList<>();
    /**
     * Counts the calls to save; it only ever grows, and only the call that sees it at zero fails.
     */
    private int saves;

    private final EmailStore store = new EmailStore() {
        @Override
        public void save(List<Email> emails) throws JSONException {
            // The post-increment compares the old value. The first call sees 0 and throws, which
            // leaves stored untouched. The second sees 1 and replaces the contents.
            if (saves++ == 0) {
                throw new JSONException("profile not writable");
            }
            stored.clear();
            stored.addAll(emails);
        }

        @Override
        public List<Email> get() {
            // Returns a new list on each call, so whatever the caller does to it does not reach
            // stored.
            return new ArrayList<>(stored);
        }
    };

    /**
     * Only getEmails2 yields data. The other three methods each return a Single that fails with
     * UnsupportedOperationException.
     */
    private static EmailService service(Maybe<List<Email>> emails) {
        return new EmailService() {
            @Override
            public Maybe<List<Email>> getEmails2() {
                return emails;
            }

            @Override
            public Single<Email> confirmEmail(String token) {
                return Single.error(new UnsupportedOperationException());
            }

            @Override
            public Single<Email> sendValidationEmail() {
                return Single.error(new UnsupportedOperationException());
            }

            @Override
            public Single<Email> saveEmail(String address) {
                return Single.error(new UnsupportedOperationException());
            }
        };
    }

    // one repository a process: each test starts its own
    @Before
    @After
    public void dropRepository() throws Exception {
        // The name must match the repository's static field; if that field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field instance = UserEmailRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target is accepted because the field is static; clearing it makes the next
        // getInstance build a new repository.
        instance.set(null, null);
    }

    @Test
    public void aFailedSaveDoesNotStopLaterListsBeingKept() {
        // The test expects this sequence: the first getEmails reaches the store's failing save,
        // and the second reaches the succeeding one. Only then does stored equal [HOME].
        UserEmailRepository repository = UserEmailRepository.getInstance(
                service(Maybe.fromCallable(() -> Arrays.asList(HOME))), store);
        // blockingLast waits for the stream to end; the timeout turns a stream that never ends
        // into a failure after 5 seconds instead of a hang.
        repository.getEmails().timeout(5, TimeUnit.SECONDS).blockingLast();
        repository.getEmails().timeout(5, TimeUnit.SECONDS).blockingLast();
        assertEquals(Arrays.asList(HOME), stored);
    }

    @Test
    public void theListsEndWhenTheServerCannotBeReached() {
        // Seeds the store so there is a list to emit even though the service fails.
        stored.add(HOME);
        TestObserver<List<Email>> emails = UserEmailRepository.getInstance(
                service(Maybe.error(new IOException("offline"))), store).getEmails().test();
        emails.awaitDone(5, TimeUnit.SECONDS);
        emails.assertComplete();
        // Exactly one emission, the stored list. Together with assertComplete this shows the
        // IOException ended the stream without an error.
        emails.assertValues(Collections.singletonList(HOME));
    }
}
