/*
 * Runs PropertiesHandler against a TestSapiServer rule that answers canned JSON per request path.
 * A set answered with an error body makes the synchronous call throw SapiException. The
 * asynchronous Completable instead reports the error, and when it is subscribed again it resends
 * the same properties and completes.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gallavio.android.activities.SignedInUser;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.sapisync.SapiException;

import io.reactivex.Completable;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's properties on the server, as the terms acceptance, the language report and the face consent set them. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesHandlerTest {

    /**
     * The answer is an HTTP 200 whose body carries an error object, so the failure has to be read
     * from the body, not from the status code.
     */
    private static final String REFUSED = "{\"error\":{\"code\":\"PRO-1000\",\"message\":\"Busy\"}}";

    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void aSetThatTheServerRefusesFails() throws Exception {
        SignedInUser.signIn(server.url());
        server.answer("/sapi/profile/properties?set", 200, REFUSED);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("portal.language", "en");
        assertThrows(SapiException.class, () -> new PropertiesHandler(Controller.getInstance()).setProperties(properties));
    }

    @Test
    public void aSetThatFailsIsSentAgainWithTheSameProperties() throws Exception {
        SignedInUser.signIn(server.url());
        server.answer("/sapi/profile/properties?set", 200, REFUSED);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("face-recognition.enable", "true");
        Completable set = new PropertiesHandler(Controller.getInstance()).setPropertiesAsync(properties);
        // Completable.blockingGet returns the error instead of throwing it, so a non-null result
        // means the first set failed.
        assertNotNull(set.blockingGet());

        // The retry sends the caller's properties again.
        server.answer("/sapi/profile/properties?set", 200, "{\"data\":{}}");
        // Clearing the recorded requests makes index 0 the retried set.
        server.requests.clear();
        // Each blockingGet subscribes again, so this second call sends a new request, now answered
        // with success, and returns null.
        assertNull(set.blockingGet());
        assertTrue(server.requests.toString(), server.requests.get(0).contains("\"name\":\"face-recognition.enable\""));
    }
}
