/*
 * Runs an OAuth2 authorization-code login for an auth screen, plus the matching logout. getToken
 * builds the authorization URL with a fresh random state and an optional nonce. A redirect URL
 * passed to isAuthCallbackUrl is checked for its prefix and state, then an error goes to
 * userRefused and a code goes to onUserAuthenticated. That starts a thread running
 * completeAuthentication: requestAccessToken posts the code, hasError checks the reply and nonce,
 * saveTokens stores the tokens in the configuration, and a LoginController starts the login.
 * Failures and logouts clear or revoke tokens, then either hand the view a new authorization URL
 * or return to the welcome screens.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.AuthScreen;
import com.gallavio.http.HttpConnection;
import com.gallavio.http.HttpConnectionFactory;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.sapi.SapiValidationStore;
import com.gallavio.util.StringUtils;
import com.gallavio.util.AppLogger;

import app.messages.MessageResolver;
import app.tokens.TokenSource;

import app.core.encoding.Base642;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class OAuth2ScreenController implements TokenSource {
    /**
     * Static, so the state from the most recent getToken call on any instance is the only one a
     * callback can match.
     */
    private static String expectedState;
    /**
     * Set when a code is accepted, and cleared when completeAuthentication succeeds or
     * onAuthenticationFailed runs. While it is set, handleCallbackQuery ignores callbacks, so a
     * repeated callback does not start a second token request.
     */
    private boolean authInProgress = false;

    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected ScreenNavigator navigator;
    protected MessageResolver strings;
    protected OnboardingCustomization onboardingCustomization;
    protected SkipWelcomeScreenCustomization skipWelcomeCustomization;
    /**
     * Created with the customization. getToken and hasError use it only when nonces are enabled.
     */
    private OAuth2NonceValidator nonceValidator;

    private OAuth2LogoutTask logoutTask;

    protected AuthScreen view;
    protected HttpConnectionFactory httpClient;
    /**
     * Always this instance; onAuthenticationFailed calls getToken through it.
     */
    private TokenSource self;
    
    
    protected LoginController syncTask;
    
    public OAuth2ScreenController(AuthScreen view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.navigator = controller.getUiState();
        this.strings = controller.getCoreServices();
        this.onboardingCustomization = controller.getOnboardingCustomization();
        this.skipWelcomeCustomization = controller.getSkipWelcomeScreenCustomization();
        nonceValidator = new OAuth2NonceValidator(customization);
        this.self = this;
        
        // Defaults; setHttpClient and setLogoutTask can replace them after construction.
        setHttpClient(HttpConnectionFactory.getInstance());
        setLogoutTask(new OAuth2LogoutTask(Controller.getInstance().getConfiguration()));
    }

    /**
     * Returns everything after the first code= up to the end, including any later parameters.
     * Input without code= is returned unchanged. Example: x?code=abc gives abc, and abc stays abc.
     */
    public String extractAuthCode(String authCallbackParam) {
        if (authCallbackParam.contains("code=")) {
            int pos = authCallbackParam.indexOf("code=") + 5;
            int last = authCallbackParam.length();
            return authCallbackParam.substring(pos, last);
        } else {
            return authCallbackParam;
        }
    }

    /**
     * Checks the URL used for callback during OAuth2 authentication process.
     * <p>
     * Checks if some error occurred otherwise store the authentication token.
     * </p>
     *
     * @param data
     *            data returned by the OAuth2 login process as data inside the
     *            callback URI.
     * @return true if an error or an authorization code was handled, false otherwise
     */
    public boolean handleCallbackQuery(String data) {

        // check if restoring state, onOAuthCallback already initialized
        if (authInProgress) {
            return false;
        }

        if(data != null) {
        	// Each &-separated piece is scanned twice: first for the state, then for an error or a
        	// code.
        	String[] params = StringUtils.splitByChars(data, "&");
            boolean validState = false;

            for (String token: params) {
                // The value after the last state= must equal expectedState. An empty value returns
                // at once, and the first mismatching value ends the scan. A query with no state
                // token never sets validState and is rejected below.
                if (token.contains("state=")) {
                    int last = token.lastIndexOf("state=") + 6;
                    int length = token.length();
                    if (length - last == 0) {
                        AppLogger.debug("OAuth2ScreenController", () -> "State param is empty and didn't match, exit from authentication");
                        return false;
                    }
                    String state = token.substring(last, length);
                    if (state.equals(expectedState)) {
                        AppLogger.debug("OAuth2ScreenController", () -> "State param match, go on with authentication");
                        validState = true;
                    } else {
                        AppLogger.debug("OAuth2ScreenController",() -> "State param didn't match, exit from authentication");
                        break;
                    }
                }
            }

            if (validState == false) {
                AppLogger.debug("OAuth2ScreenController", () -> "State param is not valid, exit from authentication");
                return false;
            }

            // Tokens are read in query order, and the first one holding error= or code= decides
            // the result. Within one token, error= is tested first.
            for (String token: params) {
                if (token.contains("error=")){
                    // Drops the first six characters, the length of error=, so the value comes out
                    // whole when the token starts with it. Example: error=access_denied gives
                    // access_denied.
                    String error = token.substring(6);
                    AppLogger.debug("OAuth2ScreenController", () -> "error onOAuthCallback: "+error);

                    userRefused(error);
                    return true;
                }

                if (token.contains("code=")) {
                    int last = token.lastIndexOf("code=") + 5;
                    String auth = token.substring(last);
                    AppLogger.debug("OAuth2ScreenController", () -> "auth onOAuthCallback");

                    // Returning true tells the caller the callback was handled; the token exchange
                    // itself runs later on its own thread.
                    onUserAuthenticated(auth);
                    return true;
                }
            }
            return false;
        } else {
            AppLogger.debug("OAuth2ScreenController", () -> "Empty string");
            return false;
        }
    }

	public boolean isAuthCallbackUrl(String url) {
        // Check the url
        if (StringUtils.isBlank(url)) {
            return false;
        }

        // A blank configured redirect URI skips the prefix test, so any parseable URL reaches the
        // query check.
        String redirectUri = customization.getRedirectUri();
        if (StringUtils.isNotBlank(redirectUri) && !url.startsWith(redirectUri)) {
            return false;
        }

        try {
            URL parsedUrl = new URL(url);
            // getQuery returns null when the URL has no query, and handleCallbackQuery answers
            // that with false.
            return handleCallbackQuery(parsedUrl.getQuery());
        }
        catch (MalformedURLException e) {
            return false;
        }
	}
    
    
	protected JSONObject requestAccessToken(String code) {
        AppLogger.trace("OAuth2ScreenController",
        		() -> "requestAccessToken");

        try {
            // view.onAuthenticated is signalled before the request and view.reset after the body
            // is read. An IOException jumps to the outer catch and skips reset.
            view.onAuthenticated();

            String url = customization.getTokenUrl();
            // sendTokenRequest switches this connection to POST and writes the form body on it.
            HttpConnection con = httpClient.newDeleteRequest(url);
            sendTokenRequest(code, con);

            // Read response body, might be an error or the json containing
            // access token, refresh token, etc...
            ByteArrayOutputStream resp = new ByteArrayOutputStream(4 * 1024);

            // The status is only logged. Error replies are still parsed and are recognized later
            // by hasError through their error field.
            int code2 = con.getResponseCode();
            AppLogger.debug("OAuth2ScreenController",
            		() -> "Response code is: " + code2);

            InputStream is = con.getInputStream();
            long toBeRead = con.getContentLength();
            byte[] buf = new byte[1024];

            // Known length: read until that many bytes arrive or the stream ends, and log a
            // mismatch if it ends early. Unknown (negative) length: read to the end, keeping
            // whatever arrived before an IOException. Zero length leaves the body empty, which
            // fails JSON parsing and yields null.
            if (toBeRead > 0) {
            	AppLogger.trace("OAuth2ScreenController",
            			"response length is known " + toBeRead);

                int read;
                do {
                    read = is.read(buf);
                    toBeRead -= read;
                    if (read != -1) {
                        resp.write(buf, 0, read);
                    }
                } while ((read != -1) && (toBeRead > 0));

                if (toBeRead > 0) {
                    AppLogger.error("OAuth2ScreenController",
                            () -> "Content length mismatch");
                }
            } else if (toBeRead < 0) {
                AppLogger.trace("OAuth2ScreenController",
                        () -> "response length is unknown (probably chunked encoding)");
                try {
                    int read;
                    do {
                        read = is.read(buf);
                        if (read != -1) {
                            resp.write(buf, 0, read);
                        }
                    } while (read != -1);
                } catch (IOException e) {
                    AppLogger.error("OAuth2ScreenController",
                            () -> "The end of the stream was reached with an exception ", e);
                }
            }

            view.reset();

            String response;
            try {
                response = new String(resp.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                AppLogger.error("OAuth2ScreenController",
                        () -> "Cannot convert SAPI response into UTF-8 encoding");
                // use default platform encoding
                response = new String(resp.toByteArray());
            }

            try {
                // A body that is not a JSON object returns null, which completeAuthentication
                // treats like a network failure.
                JSONObject json = new JSONObject(response);
                return json;
            } catch (JSONException e) {
                AppLogger.error("OAuth2ScreenController",
                		() -> "Cannot read access token from response");
                return null;
            }
        } catch (IOException e) {
            AppLogger.error("OAuth2ScreenController"
                    , () -> "Failed to request access token", e);
            return null;
        }
    }

    /**
     * Runs on the thread started by onUserAuthenticated. A missing reply and an error reply take
     * the same path: a network-error status and onAuthenticationFailed.
     */
    protected void completeAuthentication(String authCode) {

        JSONObject oAuth2Tokens = requestAccessToken(authCode);

        if (oAuth2Tokens == null) {
            navigator.showStatus(view, strings.lookup("status_network_error"));
            onAuthenticationFailed();
        } else if(hasError(oAuth2Tokens)) {
            navigator.showStatus(view, strings.lookup("status_network_error"));
            onAuthenticationFailed();
        } else {
            // Authentication succeded
        	configuration.setBandwidthRelatedFlag(false);
            saveTokens(oAuth2Tokens);
            // Tokens are stored before the login handler starts, and authInProgress is cleared
            // only after startLogin returns.
            syncTask = createTokenHandler();
            syncTask.startLogin();
            authInProgress = false;
        }
    }

    protected LoginController createTokenHandler() {
        throw null;
    }

	/**
	 * The thread resets the HTTP factory and clears the SAPI validation key without being awaited.
	 * Meanwhile this thread clears the stored tokens and calls onAuthenticationFailed, so the two
	 * may finish in either order.
	 */
	public void logoutAndReset() {
		new Thread() {
			public void run() {
                PlatformLocator.getHttpFactory().reset();
                SapiValidationStore.getInstance().clearValidationKey();
			}
		}.start();

		clearAuthState();
        configuration.setCredentialsDirty(false);
        onAuthenticationFailed();
	}
	
    public boolean isTermsUrl(String url) {
        // matches requires the whole URL to fit the pattern, so it must end with the terms path; a
        // trailing query or fragment makes the result false.
        return url.matches(".*?oauth2/OAuth/TermsAndConditions");
    }

    public void userRefused(String error) {
        AppLogger.trace("OAuth2ScreenController", () -> "userRefused");
        // Only the ts_cs_disagreed error returns to the welcome flow. Any other error text goes to
        // the view through setPassword.
        if (error.equals("ts_cs_disagreed") == true) {
            AppLogger.debug("OAuth2ScreenController", () -> "User deny the terms and conditions agreement");
    		goBackToWelcome();
    	} else {
    		view.setPassword(error);
    	}
    }

    public void onAuthenticationFailed() {
        authInProgress = false;
        configuration.setCredentialsDirty(false);
		// getToken builds a new authorization URL and replaces expectedState, so callbacks
		// carrying the earlier state fail from now on. A non-blank URL goes to the view through
		// setUsername; a blank one sends the user back to the welcome flow.
		String token = self.getToken();
        if(StringUtils.isNotBlank(token)) {
            view.setUsername(token);
        } else {
            goBackToWelcome();
        }
    }

    private String buildBasicAuthHeader() {
        // Base64 of client_id:client_secret
        String credential = customization.getClientId() + ":" + customization.getClientSecret();
        StringBuilder sb = new StringBuilder();
        // getBytes without a charset uses the platform default encoding. The same header is built
        // inline in sendTokenRequest.
        sb.append("Basic ").append(new String(Base642.encode((credential).getBytes())));
        return sb.toString();
    }


    public void setLogoutTask(OAuth2LogoutTask logoutTask) {
        this.logoutTask = logoutTask;
    }

	private void revokeAccessToken() {
		AppLogger.debug("OAuth2ScreenController", () -> "Revoking access token");
		
        String revokeUrl = customization.getRevokeUrl();
        // The access token is added to the URL as a query parameter without encoding, and the
        // whole URL, token included, is also sent as the POST body.
        revokeUrl += "?access_token=" + configuration.getAccessToken();

        try {
            byte[] postBody = revokeUrl.getBytes(StandardCharsets.UTF_8);
            ByteArrayInputStream body = new ByteArrayInputStream(postBody);
            // The connection from newDeleteRequest is switched to POST and given Basic client
            // credentials.
            HttpConnection conn = httpClient.newDeleteRequest(revokeUrl);

            String credendialHeader = buildBasicAuthHeader();
            conn.setMethod("POST");
            conn.setHeader("Content-Length", String.valueOf(postBody.length));
            conn.setHeader("Authorization", credendialHeader);
            conn.writeBody(body, postBody.length);
            int code = conn.getResponseCode();
            AppLogger.debug("OAuth2ScreenController", () -> "Response code is: " + code);

            // The status is only logged. No outcome changes local state, and tokens are not
            // cleared here.
            if (code == 200) {
                AppLogger.trace("OAuth2ScreenController", () -> "Tokens revoked successfully.");
            } else if ((code == 404) || (code == 501)) {
                AppLogger.trace("OAuth2ScreenController", () -> "Tokens not revoked because HTTP bad response.");
            } else {
                AppLogger.trace("OAuth2ScreenController",() -> "Tokens not revoked unknown error.");
            }
        } catch (IOException ex) {
            AppLogger.error("OAuth2ScreenController", () -> "Failed to revoke tokens", ex);
        }
    }

    public void setHttpClient(HttpConnectionFactory httpClient) {
        this.httpClient = httpClient;
    }
    
    /**
     * Acts only when bandwidth saver mode is requested. With both tokens present, the logout call
     * runs on the io scheduler, and logoutAndReset then runs on the Android main thread whether
     * the call succeeds or fails. Without tokens, the failed-authentication path runs at once.
     */
    public void checkAuthentication(boolean bandwidthSaverModeRequested) {
		if (bandwidthSaverModeRequested) {
			// Logout on the server only when tokens are available
			if(hasTokens()) {
				logoutTask.logout().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::logoutAndReset, e -> logoutAndReset());
			} else {
                onAuthenticationFailed();
            }
		}
	}
    
    public void saveTokens(JSONObject oAuth2Tokens) {
        // optString yields an empty string for a missing key, so absent fields are stored as empty
        // strings. Expiration and last-refresh dates are reset to zero, expires_in is kept as the
        // raw string, and scheduleSave is asked to persist the change.
        String accessToken = oAuth2Tokens.optString("access_token");
        String refreshToken = oAuth2Tokens.optString("refresh_token");
        String expiresIn = oAuth2Tokens.optString("expires_in");

        configuration.setAccessToken(accessToken);
        configuration.setOauth2RefreshToken(refreshToken);
        configuration.setOauth2ExpirationDate(0);
        configuration.setOauth2LastRefreshDate(0);
        configuration.setOauth2ExpiresIn(expiresIn);
        configuration.scheduleSave();
    }

    public void clearAuthState() {
          // Counterpart of saveTokens with empty values: both tokens null, dates zero and
          // expires-in "0". hasTokens is false afterwards.
          configuration.setAccessToken(null);
          configuration.setOauth2RefreshToken(null);
          configuration.setOauth2ExpirationDate(0);
          configuration.setOauth2LastRefreshDate(0);
          configuration.setOauth2ExpiresIn("0");
          configuration.scheduleSave();
    }

	public void showUserDisabledDialog() {
        AutologoutWarningDisplayer.showUserDisabledDialog(controller, view);
	}
    
	public boolean usesSapi() {
        // Reads the flag from the Controller singleton's customization, not from the customization
        // field.
        return Controller.getInstance().getCustomization().isSapiEnabled();
    }

    public void onUserAuthenticated(final String authCode) {
        // Set before the thread starts, so callbacks arriving in the meantime are ignored by
        // handleCallbackQuery.
        authInProgress = true;
        AppLogger.trace("OAuth2ScreenController", () -> "userAuthenticated");
        
        new Thread() {
            public void run() {
            	// Ask for the access token in a different thread
            	completeAuthentication(authCode);
            }
        }.start();
    }

    public boolean hasTokens() {
        String accessToken = configuration.getAccessToken();
        String refreshToken = configuration.getOauth2RefreshToken();
        
        // Both tokens must be non-null and non-empty; the expiry fields are not checked.
        return ((accessToken != null) && (!accessToken.isEmpty())
            && (refreshToken != null) && (!refreshToken.isEmpty()));
    }

	@Override
	public String getToken() {
        // Authenticate step
        expectedState = new java.math.BigInteger(128, new SecureRandom()).toString(16);

        StringBuilder url = new StringBuilder();
        // Customization values are appended as given, without URL encoding.
        url.append(customization.getAuthorizationUrl());
        url.append("?response_type=code");
        url.append("&client_id=");
        url.append(customization.getClientId());
        url.append("&redirect_uri=");
        url.append(customization.getRedirectUri());
        url.append("&access_type=offline");
        url.append("&scope=");
        url.append(customization.getScope());
        url.append("&state=");
        url.append(expectedState);

        // The nonce comes from the same validator that hasError later uses to check the id_token.
        if (nonceValidator != null && customization.isNonceEnabled()) {
            String nonce = nonceValidator.refreshNonce();
            url.append("&nonce=");
            url.append(nonce);
        }

        if (configuration.getPlatformInfo().isReducedUi()) {
            url.append("&ui=reduced");
        }

        // Extra parameters are joined with one & unless they already start with it. Example: a=1
        // is appended as &a=1, and &a=1 is appended unchanged.
        String extra = customization.getExtraParams();
        if (extra != null) {
            if (!extra.startsWith("&")) {
                url.append('&');
            }
            url.append(customization.getExtraParams());
        }

        return url.toString();
	}

	public void goBackToWelcome() {
    	// Without a view nothing happens. Otherwise the navigator attaches to the view's activity
    	// and the configuration is saved. No screen change follows when skipping the welcome
    	// screen is enabled; otherwise onboarding is chosen over the welcome screen when
    	// onboarding is feature oriented.
    	if (view != null) {
    		navigator.attach(view.getActivity2());
    		configuration.scheduleSave();

            if (!skipWelcomeCustomization.isSkipWelcomeScreenEnabled()) {
                if (onboardingCustomization.isOnboardingFeatureOriented()) {
                    navigator.navigateTo(Controller.ScreenID.ONBOARDING_SCREEN_ID);
                } else {
                    navigator.navigateTo(Controller.ScreenID.WELCOME_SCREEN_ID);
                }
            }
    	}
    }

	public void showInvalidCredentialsWarning() {
    	AutologoutWarningDisplayer.showInvalidCredentialsWarning(controller, view);
        // Besides the dialog on the view, a changed-credentials notification is posted.
        new NotificationController(controller).showChangedCredentialsNotification();
	}

    public void showUserDeletedDialog() {
        AutologoutWarningDisplayer.showUserDeletedDialog(controller, view);
    }
    
    protected final void sendTokenRequest(String code, HttpConnection con) throws IOException {
        // The SAPI flag decides where client credentials go: in the form body when SAPI is used,
        // in a Basic Authorization header otherwise, never both.
        boolean usesSapi = usesSapi();
        String bodyStr = buildTokenRequestBody(code, usesSapi);
        byte[] postBody = bodyStr.getBytes(StandardCharsets.UTF_8);

        ByteArrayInputStream body = new ByteArrayInputStream(postBody);

        StringBuilder auth = new StringBuilder();
        String credential = customization.getClientId() + ":" + customization.getClientSecret();
        String credentialEnc = new String(Base642.encode(credential.getBytes()));
        auth.append("Basic ").append(credentialEnc);
        
        con.setMethod("POST");
        con.setHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
        // Content-Length counts the UTF-8 bytes, not characters.
        con.setHeader("Content-Length", String.valueOf(postBody.length));

        if(!usesSapi) {
            // Only use auth header when not using SAPI
            con.setHeader("Authorization", auth.toString());
        }
        con.writeBody(body, postBody.length);
    }

    protected String buildTokenRequestBody(String authCode, boolean usesSapi) {
        StringBuilder body = new StringBuilder();
        body.append("grant_type=authorization_code");
        body.append("&code=");
        // The code passes through extractAuthCode and is added without encoding, while
        // redirect_uri and the credentials are URL-encoded. Example: code abc gives
        // grant_type=authorization_code&code=abc&redirect_uri= followed by the encoded URI.
        body.append(extractAuthCode(authCode));
        body.append("&redirect_uri=");
        body.append(StringUtils.urlEncode(customization.getRedirectUri()));

        // Add the client credentials to the POST body when using SAPI
        if (usesSapi) {
            body.append("&client_id=");
            body.append(StringUtils.urlEncode(customization.getClientId()));
            body.append("&client_secret=");
            body.append(StringUtils.urlEncode(customization.getClientSecret()));
        }
        return body.toString();
    }

    protected boolean hasError(JSONObject oAuth2Tokens) {
        // A blank error field counts as success unless nonce checking is enabled, in which case
        // the id_token must pass validate. An invalid nonce or signature turns the reply into an
        // error.
        String error = oAuth2Tokens.optString("error");
        if(StringUtils.isBlank(error)) {
            // Success response
            if(nonceValidator != null && customization.isNonceEnabled()) {
                String idToken = oAuth2Tokens.optString("id_token");
                try {
                    nonceValidator.validate(idToken);
                    return false;
                } catch(OAuth2NonceValidator.InvalidNonceException ex) {
                    AppLogger.error("OAuth2ScreenController",
                            () -> "OAuth2 token request failed due to invalid nonce", ex);
                    return true;
                } catch(OAuth2NonceValidator.InvalidSignatureException ex) {
                    AppLogger.error("OAuth2ScreenController",
                            () -> "OAuth2 token request failed due to invalid signature", ex);
                    return true;
                }
           } else {
               return false;
           }
        } else {
            AppLogger.trace("OAuth2ScreenController", () -> "Error is: " + error);
            return true;
        }
    }

    public void onLogout(String event) {
        // Only the configured logout event acts. Revocation runs on its own thread when a revoke
        // URL is set, and the welcome flow is shown without waiting for it.
        if (event.equals(customization.getLogoutEvent()) == true) {
            AppLogger.trace("OAuth2ScreenController", () -> "Logged Out");
 
            String revokeUrl = customization.getRevokeUrl();
            if (StringUtils.isNotBlank(revokeUrl)) {
                new Thread() {
                    public void run() {
                        revokeAccessToken();
                    }
                }.start();
            }
            goBackToWelcome();
        }
    }
}
