/*
 * Drives OAuth2ScreenController through its token life cycle, with auth type 1 set on the shared
 * Configuration. It starts with no tokens, then saves a JSON token response. The same tokens must
 * come back through the credentials provider that the Configuration builds, and clearAuthState
 * must empty them again.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OAuth2 sign-in's tokens: the tokens that the server hands over are stored where the app reads them back, and a reset clears them. */
@RunWith(RobolectricTestRunner.class)
public class OAuth2ScreenControllerTest {

    @Test
    public void storesTheTokensWhereTheyAreReadAndClearsThem() throws Exception {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        configuration.setAuthType(1);
        OAuth2ScreenController oauth = new OAuth2ScreenController(null, controller);
        assertFalse(oauth.hasTokens());

        // expires_in is passed as the string "3600" and is not checked here; only the access and
        // refresh tokens are compared afterwards.
        oauth.saveTokens(new JSONObject("{\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"expires_in\":\"3600\"}"));

        assertTrue(oauth.hasTokens());
        assertEquals("r1", configuration.createCredentialsProvider().getToken().getRefreshToken());
        assertEquals("a1", configuration.createCredentialsProvider().getToken().getAccessToken());

        oauth.clearAuthState();
        assertFalse(oauth.hasTokens());
    }
}
