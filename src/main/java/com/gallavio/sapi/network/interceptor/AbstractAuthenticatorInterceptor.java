/*
 * OkHttp interceptor that authenticates service calls and turns error responses into typed
 * exceptions. Each call runs through proceedWithAuth, which takes a read or write permission on
 * the static sapiPermits lock and prepares the request with the subclass's auth header and a
 * stored validation key. proceedAndCheck then sends the request, buffers the body, stores any new
 * validation key and maps failures to exceptions. When a non-login call comes back unauthorised
 * for a reason other than a disabled user, intercept performs a login call and retries the
 * original request once.
 */
package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapi.exceptions.ServiceUnavailableException;
import com.gallavio.sapi.net.ReadWriteLock;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.BaseUrlProvider;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.HttpErrorListener;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.Logger;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.LogoutHandler;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.ValidationKeyHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Base interceptor that adds the authentication data to SAPI requests and handles their error responses
 */
public abstract class AbstractAuthenticatorInterceptor implements Interceptor {

    /**
     * Static, so every interceptor instance in the process shares the same permits. OAuth2 calls
     * with an invalid token and login calls take the write side; everything else takes the read
     * side.
     */
    public static ReadWriteLock sapiPermits = new ReadWriteLock();
    final Logger logger;

    protected final AuthMethod authMethod;
    private final BaseUrlProvider baseUrlProvider;
    private final LogoutHandler logoutHandler;
    private final ValidationKeyHolder validationKeyHolder;
    private final HttpErrorListener errorListener;

    public AbstractAuthenticatorInterceptor(final AuthMethod authMethod,
                                            final AuthenticatorInterceptorInterfaces dataHolder) {
        this.logoutHandler = dataHolder.getLogoutHandler();
        this.validationKeyHolder = dataHolder.getValidationKeyHolder();
        this.baseUrlProvider = dataHolder.getBaseUrlProvider();
        this.logger = dataHolder.getLogger();
        this.authMethod = authMethod;
        errorListener = dataHolder.getErrorListener();
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        // Only NotAuthorizedCallException triggers recovery; every other IOException from the call
        // propagates unchanged.
        try {
            return proceedWithAuth(chain, originalRequest);
        } catch (NotAuthorizedCallException e) {
            // A failed login or signup cannot be recovered by logging in again, so it is rethrown.
            // For a 401 on the login call, the logout handler has already been told.
            boolean isLoginRequestOrSapiLogin = isLoginRequest(originalRequest) || isSignupRequest(originalRequest);
            if (isLoginRequestOrSapiLogin) {
                throw e;
            }
            // DISABLED_USER comes from a 403 response and is passed to the caller without a
            // re-login attempt.
            if (e.getReason() == NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER) {
                throw e;
            }
            logger.notice(AuthenticatorInterceptorFactory.TAG, "Going to re-login");
            final Request loginRequest = buildLoginRequest();
            // The login response is discarded; what matters is that processResponseBody stores the
            // validation key it returns. If the login itself fails, that exception leaves
            // intercept and the original request is not retried.
            proceedWithAuth(chain, loginRequest);
            // The old validation key and Authorization header are removed so prepareRequest can
            // apply the current ones. Because the key is appended, keeping the old one would send
            // validationkey twice.
            final Request retriedRequest = stripValidationKey(originalRequest);
            logger.notice(AuthenticatorInterceptorFactory.TAG, "Going to re-execute original request");
            // Only one retry is made: a second NotAuthorizedCallException here propagates to the
            // caller.
            return proceedWithAuth(chain, retriedRequest);
        }
    }

    /**
     * Runs one call under the shared permits. It decides between write and read permission, holds
     * that permission while the request is prepared, sent and checked, then releases the same kind
     * in the finally block whatever the outcome.
     */
    private Response proceedWithAuth(Chain chain, Request originalRequest) throws IOException {
        logger.debug(AuthenticatorInterceptorFactory.TAG, "AuthenticatorInterceptor called");
        boolean isSapiLogin = false;
        boolean isBusyOAuth = false;
        // getToken is reached only when isOAuth2 holds, since the Basic strategy's getToken throws
        // UnsupportedOperationException; the token must be non-null.
        if (authMethod != null && authMethod.isOAuth2()) {

            logger.info(AuthenticatorInterceptorFactory.TAG, "waitSapiAuth");
            // Called before the token is inspected, so an OAuth2 call first waits for any current
            // writer, such as another login call, before deciding whether it needs the write side
            // itself.
            sapiPermits.waitForWriters();

            //check if oauth token is valid or has not been parsed yet
            if (!authMethod.getToken().isValid()) {
                logger.info(AuthenticatorInterceptorFactory.TAG, "OAuth not valid");
                isBusyOAuth = true;
            }
        }

        if (isLoginRequest(originalRequest)) {
            logger.info(AuthenticatorInterceptorFactory.TAG, "isSapiLogin = true");
            isSapiLogin = true;
        }

        //an invalid token or a login request needs the exclusive permission
        isBusyOAuth = isBusyOAuth || isSapiLogin;

        try {
            // isBusyOAuth is not changed after this point, so the finally block releases the same
            // kind of permission that was taken.
            acquireSapiPermission(isBusyOAuth);

            final Request request;

            //if it is Basic auth we need to add an authentication header/validationnumber
            if (authMethod != null && authMethod.isBasic()) { 
                // Basic requests are prepared here, before proceedAndCheck. OAuth2 requests are
                // prepared inside proceedAndCheck instead, and a null authMethod sends the request
                // as given.
                request = prepareRequest(originalRequest);
            } else {
                request = originalRequest;
            }

            return proceedAndCheck(chain, request, authMethod);

        } finally {
            releaseSapiPermission(isBusyOAuth);
        }
    }

    private void releaseSapiPermission(boolean oauth) {
        if (oauth) {
            logger.debug(AuthenticatorInterceptorFactory.TAG, "Releasing sapi auth permission");
            sapiPermits.releaseWrite();
        } else {
            logger.debug(AuthenticatorInterceptorFactory.TAG, "Releasing sapi permission");
            sapiPermits.releaseRead();
        }
    }

    /**
     * true takes the write side of sapiPermits and false the read side; callers must pass the same
     * flag to releaseSapiPermission.
     */
    private void acquireSapiPermission(boolean oauth) {
        if (oauth) {
            logger.debug(AuthenticatorInterceptorFactory.TAG, "Acquiring sapi auth permission");
            sapiPermits.acquireWrite();
        } else {
            logger.debug(AuthenticatorInterceptorFactory.TAG, "Acquiring sapi permission");
            sapiPermits.acquireRead();
        }
    }

    /**
     * Subclasses add their Authorization data here. It is applied before the validation key, and
     * removeAuthHeader undoes it before a retry.
     */
    protected abstract Request addAuthHeader(final Request object);

    protected abstract Request removeAuthHeader(final Request object);

    private Request addValidationKey(final Request originalRequest) {
        if (isLoginRequest(originalRequest) || isSignupRequest(originalRequest)) {
            logger.info(AuthenticatorInterceptorFactory.TAG, "SapiLogin or Signup, no need to add the validation key");
            return originalRequest;
        }
        if (isThumbnailRequest(originalRequest)) {
            logger.info(AuthenticatorInterceptorFactory.TAG, "Thumbnail download SAPI, no need to add the validation key");
            return originalRequest;
        }
        // The key is read from the holder on every call, so the key stored by the latest
        // successful response is the one sent.
        final String validationKey = validationKeyHolder.getValidationKey();
        if (SapiUtils.isBlank(validationKey)) return originalRequest;
        HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder();
        // The key is appended rather than replaced, encoded by SapiUtils.urlEncode and added as
        // already-encoded, e.g. "a b/c" becomes validationkey=a+b%2fc.
        urlBuilder.addEncodedQueryParameter("validationkey", SapiUtils.urlEncode(validationKey));
        HttpUrl newUrl = urlBuilder.build();
        Request.Builder newRequestBuilder = originalRequest.newBuilder();
        newRequestBuilder.url(newUrl);
        return newRequestBuilder.build();
    }

    private boolean isSignupRequest(final Request request) {
        return request.url().encodedPath().equals("/sapi/mobile")
                && request.url().querySize() > 0
                && request.url().queryParameter("action").equals("signup");
    }

    private Request prepareRequest(final Request request) {
        logger.info(AuthenticatorInterceptorFactory.TAG, "Going to prepare request");
        // The subclass auth header is added first, then the validation key is appended to that
        // result. Each step returns a new Request and leaves its input unchanged.
        return addValidationKey(addAuthHeader(request));
    }

    private Request stripValidationKey(final Request originalRequest) {
        HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder();
        urlBuilder.removeAllQueryParameters("validationkey");
        HttpUrl newUrl = urlBuilder.build();
        Request.Builder newRequestBuilder = originalRequest.newBuilder();
        newRequestBuilder.url(newUrl);
        Request requestWithoutParameter = newRequestBuilder.build();
        return removeAuthHeader(requestWithoutParameter);
    }

    protected boolean isThumbnailRequest(Request request) {
        // Thumbnail downloads (/sapi/download/thumbnail?action=get) skip the validation key; the
        // method is protected so subclasses can consult it.
        return request.url().encodedPath().equals("/sapi/download/thumbnail")
                && request.url().querySize() > 0
                && request.url().queryParameter("action").equals("get");
    }

    /**
     * Determines if the request is a login request
     * @param request The request to be analyzed
     * @return True if the request is a login request, false otherwise
     */
    protected boolean isLoginRequest(final Request request) {
        // The base URL must have no path of its own, because the call built by buildLoginRequest
        // is recognised here only when its path is exactly /sapi/login.
        return request.url().encodedPath().equals("/sapi/login")
                && request.url().querySize() > 0
                && request.url().queryParameter("action").equals("login");
    }

    private void storeValidationKey(final JSONObject root) {
        // Each guard returns silently, so a response without data.validationkey keeps the
        // previously stored key.
        if (!root.has("data")) return;
        final JSONObject data = root.optJSONObject("data");
        if (data == null) return;
        if (!data.has("validationkey")) return;

        final String validationKey = data.optString("validationkey");
        validationKeyHolder.setValidationKey(validationKey);
    }

    /**
     * Sends the request and buffers the whole body in memory. It then either returns a copy of the
     * response backed by those bytes or throws through handleErrorResponse. Once received, the
     * network response is closed in the finally block.
     */
    private Response proceedAndCheck(Chain chain, Request tmpReq, AuthMethod authMethod) throws IOException {
        Response response = null;
        try {
            final Request actualRequest;

            if(authMethod != null && authMethod.isOAuth2()) { //for oauth, we need to add the authentication headers for all calls
                // OAuth2 requests are prepared here, after the permission is held. Every OAuth2
                // call therefore gets the subclass auth header, and the validation key wherever
                // addValidationKey allows it.
                actualRequest = prepareRequest(tmpReq);
            } else {
                actualRequest = tmpReq;
            }

            response = chain.proceed(actualRequest);

            //reads the body to fill the validation number if found
            final byte[] responseBody = readBody(response);
            processResponseBody(responseBody, response);

            if (response.isSuccessful()) {
                logger.info(AuthenticatorInterceptorFactory.TAG, "response.isSuccessful() = true");
                final byte[] body = responseBody != null ? responseBody : new byte[0];
                final Response.Builder builder = response.newBuilder();
                // A fresh body is needed because the original stream has been consumed and the
                // original response is closed in the finally block below.
                builder.body(ResponseBody.create(response.body().contentType(), body));
                return builder.build();
            } else {
                handleErrorResponse(actualRequest, response, responseBody);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }

        //handleErrorResponse always throws, this only satisfies the compiler
        throw new IllegalStateException();
    }

    protected void processResponseBody(byte[] responseBody, Response response) {
        // Error responses are left to handleErrorResponse. A successful JSON body can update the
        // validation key here and, through handleJsonError, request a logout even though the
        // status was 2xx.
        if (response.isSuccessful()) {
            final JSONObject root = SapiUtils.parseJson(responseBody);
            if (root != null) {
                storeValidationKey(root);
                handleJsonError(root);
            }
        }
    }

    private void handleErrorResponse(Request originalRequest, Response response, byte[] responseBody) throws
            NotSupportedCallException, PaymentRequiredException, HttpErrorException,
            NotAuthorizedCallException, ServiceUnavailableException {
        // Every branch ends in a throw. A 401 on the login call itself asks the handler to log out
        // with InvalidCredentials. On any other call it yields reason UNKNOWN, which intercept
        // answers with a re-login.
        if (response.code() == 401) {
            logger.warn(AuthenticatorInterceptorFactory.TAG, "SAPI unauthorized: " + originalRequest.url().encodedPath());
            if (isLoginRequest(originalRequest)) {
                requestLogout(LogoutHandler.Cause.InvalidCredentials);
            }
            throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.UNKNOWN);
        } else if (response.code() == 403) {
            logger.warn(AuthenticatorInterceptorFactory.TAG, "User disabled: " + originalRequest.url().encodedPath());
            // Logout is requested only when the login call itself returns 403; the DISABLED_USER
            // reason is raised either way.
            if (isLoginRequest(originalRequest)) {
                requestLogout(LogoutHandler.Cause.UserDisabled);
            }
            throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER);
        } else if (response.code() == 404) {
            logger.warn(AuthenticatorInterceptorFactory.TAG, "SAPI not found: " + originalRequest.url().encodedPath());
            throw new NotSupportedCallException();
        } else if (response.code() == 501) {
            logger.warn(AuthenticatorInterceptorFactory.TAG, "SAPI not implemented: " + originalRequest.url().encodedPath());
            throw new NotSupportedCallException();
        } else if (response.code() == 402) {
            logger.warn(AuthenticatorInterceptorFactory.TAG, "Payment required");
            throw new PaymentRequiredException();
        } else if (response.code() == 503) {
            logger.warn(AuthenticatorInterceptorFactory.TAG, "Service unavailable");
            throw new ServiceUnavailableException();
        }
        // Statuses not mapped above, e.g. 400 or 500, become an HttpErrorException holding the
        // body's error.code and the response headers. Only this path notifies errorListener.
        HttpErrorException httpErrorException = SapiUtils.buildHttpError(response, responseBody);
        if (httpErrorException == null) {
            logger.warn(AuthenticatorInterceptorFactory.TAG, "Throwing HttpErrorException with generic info");
            httpErrorException = new HttpErrorException(response.code());

        }
        errorListener.onHttpError(httpErrorException);
        throw httpErrorException;
    }

    private void requestLogout(LogoutHandler.Cause cause) {
        // Credentials are cleared before the handler runs, so the handler and any later login see
        // them blank. With Basic auth, a later login is then sent without an Authorization header.
        authMethod.clearCredentials();
        logger.warn(AuthenticatorInterceptorFactory.TAG, "Going to request a logout for the user");
        logoutHandler.onLogout(cause);
    }

    protected boolean hasHeader(final Request request, String key) {
        return request.header(key) != null;
    }

    private Request buildLoginRequest() {
        StringBuilder builder = new StringBuilder();
        // Produces <baseUrl>/sapi/login?action=login with an empty POST body and no auth data. The
        // auth header and permissions are applied when it goes through proceedWithAuth, where
        // isLoginRequest recognises it.
        builder.append(baseUrlProvider.getBaseUrl());
        builder.append("/sapi/login");
        builder.append('?');
        builder.append("action");
        builder.append('=');
        builder.append(SapiUtils.urlEncode("login"));
        String url = builder.toString();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.post(RequestBody.create(null, new byte[]{}));
        requestBuilder.url(url);
        return requestBuilder.build();
    }

    private byte[] readBody(final Response response) throws IOException {
        final ByteArrayOutputStream bao = new ByteArrayOutputStream(4096);
        try {
            final InputStream is = response.body().byteStream();

            final long responseLength = response.body().contentLength();

            // With a known length, the body is read in 1024-byte chunks until end of stream or
            // until remaining reaches zero; e.g. 2500 bytes arrive as 1024, 1024 and 452. A stream
            // that ends early only logs a warning and returns what arrived.
            if (responseLength > 0) {
                logger.debug(AuthenticatorInterceptorFactory.TAG, "Response length is known " + responseLength);

                final byte[] buffer = new byte[1024];
                long remaining = responseLength;
                int n;
                do {
                    n = is.read(buffer);
                    remaining -= n;
                    if (n != -1) {
                        bao.write(buffer, 0, n);
                    }
                } while (n != -1 && remaining > 0);
                if (remaining > 0) {
                    logger.warn(AuthenticatorInterceptorFactory.TAG, "Content length mismatch");
                }

            } else if (responseLength < 0) { // Content-Length unknown/chunked
                // Reads until end of stream. A read failure is logged and rethrown, so the call
                // fails with that IOException.
                logger.debug(AuthenticatorInterceptorFactory.TAG, "Response length is unknown (probably chunked encoding)");
                try {
                    final byte[] buffer = new byte[1024];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        bao.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    logger.error(AuthenticatorInterceptorFactory.TAG, "The end of the stream was reached with an exception ", e);
                    throw e;
                }
            }
            // A declared length of exactly zero skips reading. Any empty result is returned as
            // null, which parseJson treats as no JSON.
            final byte[] bodyBytes = bao.toByteArray();
            if (bodyBytes.length == 0) return null;
            return bodyBytes;
        } finally {
            bao.close();
        }
    }

    private void handleJsonError(final JSONObject root) {
        if (!root.has("error")) return;
        final JSONObject error = root.optJSONObject("error");
        if (error == null) return;
        // Only error.code PAPI-0001 combined with error.data CBK-0001 requests a UserDeleted
        // logout. Other error objects are ignored here, and the successful response is still
        // returned.
        String code = error.optString("code");
        String data = error.optString("data");

        //check if user is deleted
        if ("PAPI-0001".equals(code)) {
            if ("CBK-0001".equals(data)) {
                requestLogout(LogoutHandler.Cause.UserDeleted);
            }
        }
    }

}
