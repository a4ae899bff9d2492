/*
 * Sends a logout request for the stored OAuth2 tokens through the SAPI handler and reports the
 * outcome as an RxJava Completable. buildRequestBody packs the access and refresh tokens from the
 * configuration into JSON. logout Base64-encodes that body into the key parameter of a POST to
 * login/oauth with the logout action.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;

import shared.core.util.Base64;

import io.reactivex.Completable;

import java.util.Vector;

public class OAuth2LogoutTask {

    private Configuration configuration;
    private SapiHandler sapiHandler;

    public OAuth2LogoutTask(Configuration configuration) {
        this(configuration, new SapiHandler(configuration, configuration.createCredentialsProvider()));
    }
    public Completable logout() {
        // Nothing is sent until the Completable is subscribed, and the tokens are read from the
        // configuration at that moment, not when logout() is called.
        return Completable.fromAction(() -> {

            Vector params = new Vector();
            params.add("platform=android");
            params.add("keytype=accesstoken");
            // getBytes() uses the platform default charset before the body is Base64-encoded.
            params.add("key=" + new String(Base64.encode(buildRequestBody().getBytes())));

            JSONObject res = sapiHandler.query("login/oauth",
                    "logout",
                    params,
                    null,
                    null,
                    "POST");

            // Only a response object that contains an error key fails the Completable; a null
            // response is treated as success.
            if (res != null && res.has("error")) {
                AppLogger.error("OAuth2LogoutTask", () -> "Logout failed: " + res.toString());
                throw new LogoutFailedException();
            }

            AppLogger.info("OAuth2LogoutTask", () -> "Logout successful");


        });
    }

    public static class LogoutFailedException extends Exception {}
    public OAuth2LogoutTask(Configuration configuration, SapiHandler sapiHandler) {
        this.configuration = configuration;
        this.sapiHandler = sapiHandler;
    }
    /**
     * If any put throws, the error is logged and the outer object is returned without its data
     * entry, so logout still proceeds with that body.
     */
    public String buildRequestBody() {
        JSONObject j = new JSONObject();
        JSONObject d = new JSONObject();
        try {
            d.put("accesstoken", configuration.getAccessToken());
            d.put("valid","true");
            d.put("platform", "android");
            d.put("refreshtoken", configuration.getOauth2RefreshToken());
            j.put("data", d);
        } catch (JSONException e) {
            AppLogger.error("OAuth2LogoutTask", () -> "Error composing json logout", e);
        }
        return j.toString();
    }
}
