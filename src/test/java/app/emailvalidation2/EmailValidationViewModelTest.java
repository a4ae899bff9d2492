/*
 * Drives EmailValidationViewModel with in-memory fakes: an EmailService over the server list, an
 * EmailStore over the stored list, and a proxy MessageResolver whose texts echo their keys, so
 * each expected string shows which message was picked. The first test sends intents through a
 * PublishSubject, polls getState until each expected state appears, and reads one-shot messages
 * from getEvents. The other two tests call toViewState directly on hand-made InnerViewModel
 * values.
 */
package app.emailvalidation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.emailvalidation.EmailValidationMessage;
import app.emailvalidation.EmailValidationUseCase;
import app.messages.MessageResolver;
import bd.com.robi.mydrive.R;
import com.gallavio.dal.email.EmailStore;
import com.gallavio.dal.email.UserEmailRepository;
import com.gallavio.profile.model.Email;
import com.gallavio.profile.sapi.EmailService;
import com.gallavio.sapi.SAPIException;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The e-mail validation screen: the profile's addresses become the shown state, sending or saving one updates it, failures become error messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmailValidationViewModelTest {

    /**
     * The boolean marks the principal address: HOME is principal and valid, while WORK is neither
     * principal nor validated yet.
     */
    private static final Email HOME = new Email("bob@home.example", Email.Status.VALID, true);
    private static final Email WORK = new Email("bob@work.example", Email.Status.NOT_YET_VALIDATED, false);

    /** The server's and the phone's lists; the repository is one per process, so it reads these. */
    private static final List<Email> server = new CopyOnWriteArrayList<>();
    private static final List<Email> stored = new CopyOnWriteArrayList<>();

    /**
     * getEmails2 copies the server list when it is subscribed to, so each fetch sees changes made
     * by the earlier calls.
     */
    private static final EmailService SERVICE = new EmailService() {
        @Override
        public Maybe<List<Email>> getEmails2() {
            return Maybe.fromCallable(() -> new ArrayList<>(server));
        }

        @Override
        public Single<Email> confirmEmail(String token) {
            return Single.error(new UnsupportedOperationException());
        }

        @Override
        public Single<Email> sendValidationEmail() {
            // Replaces index 1 with a VALIDATING copy of WORK. This relies on the server list
            // holding WORK at that index, as the first test sets it up.
            return Single.fromCallable(() -> {
                Email sent = new Email(WORK.getAddress(), Email.Status.VALIDATING, false);
                server.set(1, sent);
                return sent;
            });
        }

        @Override
        public Single<Email> saveEmail(String address) {
            // Addresses starting with "bad" fail with a server error whose code is PRO-1107. Any
            // other address fails with a non-server exception. These map to the two error messages
            // checked at the end of the first test.
            if (address.startsWith("bad")) {
                return Single.error(new SAPIException("PRO-1107", "Invalid email"));
            }
            return Single.error(new IllegalStateException("offline"));
        }
    };

    /**
     * save replaces the whole stored list and get returns a copy, so the test sees exactly what
     * the repository last saved.
     */
    private static final EmailStore STORE = new EmailStore() {
        @Override
        public void save(List<Email> emails) {
            stored.clear();
            stored.addAll(emails);
        }

        @Override
        public List<Email> get() {
            return new ArrayList<>(stored);
        }
    };

    private static final MessageResolver MESSAGES = (MessageResolver) Proxy.newProxyInstance(
            EmailValidationViewModelTest.class.getClassLoader(), new Class<?>[] {MessageResolver.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "lookup":
                        return args[0] + " ${EMAIL}";
                    case "resolveWithFallback":
                        return args[0] + "/" + ((String[]) args[1])[0] + " ${EMAIL}";
                    case "getErrorMessage":
                        // For example, code PRO-1107 in context emailvalidation gives "error
                        // PRO-1107/emailvalidation".
                        return "error " + args[0] + "/" + args[1];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), and returns the first state that
     * matches. If none matches, it fails with the last state seen.
     */
    private static EmailValidationViewState await(EmailValidationViewModel vm, Predicate<EmailValidationViewState> p)
            throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (p.test(vm.getState())) {
                return vm.getState();
            }
            Thread.sleep(10);
        }
        fail("state never reached, last " + vm.getState());
        return null;
    }

    @Test
    public void addressesAreShownSendingValidatesAndFailuresBecomeMessages() throws Exception {
        // Both lists are static and reused by the other tests, so this test resets them to HOME
        // and WORK before building the view model.
        server.clear();
        server.addAll(Arrays.asList(HOME, WORK));
        stored.clear();
        stored.addAll(Arrays.asList(HOME, WORK));
        UserEmailRepository repository = UserEmailRepository.getInstance(SERVICE, STORE);
        EmailValidationViewModel vm = new EmailValidationViewModel(repository, MESSAGES, new EmailValidationUseCase(repository));
        // Subscribing before any intent is sent means the recorder captures the first event.
        TestObserver<EmailValidationMessage> events = vm.getEvents().test();
        PublishSubject<EmailValidationIntent> intents = PublishSubject.create();
        vm.bindIntents(intents, null);

        // the principal address on top, the state of the other one below
        EmailValidationViewState shown = await(vm, s -> !s.getMainEmailText().isEmpty());
        assertEquals("bob@home.example", shown.getMainEmailText());
        // The message and icon describe WORK, the non-principal address, while the main text shows
        // HOME.
        assertEquals("email_validation_message/not_yet_validated bob@work.example", shown.getMessage());
        assertTrue(shown.getSendEmailButtonVisible());
        assertEquals("email_validation_button_text_send_email ${EMAIL}", shown.getSendEmailButtonText());
        assertEquals(Integer.valueOf(R.drawable.ic_profile_email_not_valid), shown.getIcon());

        intents.onNext(EmailValidationIntent.SendValidationEmail.INSTANCE);
        // Sending validation turns WORK into VALIDATING on the server. The new state shows a
        // "resend" button and the validating icon.
        EmailValidationViewState validating = await(vm, s -> s.getMessage().contains("/validating"));
        assertEquals("bob@home.example", validating.getMainEmailText());
        assertEquals("email_validation_button_text_resend_email ${EMAIL}", validating.getSendEmailButtonText());
        assertEquals(Integer.valueOf(R.drawable.ic_profile_email_validating), validating.getIcon());
        assertFalse(validating.getLoading());
        events.awaitCount(1);
        assertEquals(new EmailValidationMessage.ValidationEmailSent(
                "email_validation_event_email_just_sent bob@work.example"), events.values().get(0));
        // the refreshed list reaches the phone's store
        await(vm, s -> stored.contains(new Email(WORK.getAddress(), Email.Status.VALIDATING, false)));

        intents.onNext(new EmailValidationIntent.SaveEmail("bad@x"));
        events.awaitCount(2);
        assertEquals(new EmailValidationMessage.ErrorMessage("error PRO-1107/emailvalidation"), events.values().get(1));
        // A failure that is not a server error is reported with the code "generic".
        intents.onNext(new EmailValidationIntent.SaveEmail("ok@x"));
        events.awaitCount(3);
        assertEquals(new EmailValidationMessage.ErrorMessage("error generic/emailvalidation"), events.values().get(2));
        // a failed save leaves no loading spinner and the addresses as they were
        EmailValidationViewState after = await(vm, s -> !s.getLoading());
        assertEquals("bob@home.example", after.getMainEmailText());
        assertEquals(Integer.valueOf(R.drawable.ic_profile_email_validating), after.getIcon());
    }

    @Test
    public void aSingleValidAddressHidesTheSendButton() throws Exception {
        EmailValidationViewModel vm = new EmailValidationViewModel(
                UserEmailRepository.getInstance(SERVICE, STORE), MESSAGES,
                new EmailValidationUseCase(UserEmailRepository.getInstance(SERVICE, STORE)));
        // A list holding only HOME, which is valid and principal, with no second address to report
        // on.
        EmailValidationViewModel.InnerViewModel one = new EmailValidationViewModel.InnerViewModel(
                Arrays.asList(HOME), false, null);
        EmailValidationViewState state = vm.toViewState(one);
        assertEquals("bob@home.example", state.getMainEmailText());
        assertEquals("email_validation_message/valid bob@home.example", state.getMessage());
        // With no other address, the send button is hidden and its text is empty.
        assertFalse(state.getSendEmailButtonVisible());
        assertEquals("", state.getSendEmailButtonText());
        assertEquals(Integer.valueOf(R.drawable.ic_profile_email_valid), state.getIcon());
        // The default inner model must map to exactly the default view state.
        assertEquals(EmailValidationViewState.ViewStateDefaults.getDefault(),
                vm.toViewState(EmailValidationViewModel.InnerViewModel.Companion.getDefault()));
    }

    @Test
    public void twoPrincipalAddressesShowTheFirst() {
        EmailValidationViewModel vm = new EmailValidationViewModel(
                UserEmailRepository.getInstance(SERVICE, STORE), MESSAGES,
                new EmailValidationUseCase(UserEmailRepository.getInstance(SERVICE, STORE)));
        // A second principal address comes after HOME in the list; the expected result shows that
        // the first one in the list is used.
        Email saved = new Email("bob@new.example", Email.Status.NOT_YET_VALIDATED, true);
        EmailValidationViewState state = vm.toViewState(
                new EmailValidationViewModel.InnerViewModel(Arrays.asList(HOME, saved), false, null));
        assertEquals("bob@home.example", state.getMainEmailText());
    }
}
