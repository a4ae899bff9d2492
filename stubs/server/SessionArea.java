package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Log-in and log-out, the server's system information and the account's features. The log-in
 * takes the user name and password of a Basic header (or the access token of a mobile-connect
 * sign-in) and opens a session: its validation key, which later calls carry as a parameter or in
 * the JSESSIONID cookie.
 */
final class SessionArea {

    /** The SAPI version that the stand-in speaks: uploads, folders, shared links and twin checks (26.0.0.x). */
    static final String SAPI_VERSION = "26.0.0.11";

    void register(CloudServer server) {
        server.onPublic("/sapi/login", "login", this::login);
        server.on("/sapi/login", "logout", this::logout);
        server.on("/sapi/login/oauth", "logout", this::logout);
        server.onPublic("/sapi/system/information", "get", this::information);
        server.on("/sapi/features", null, this::features);
        for (String feature : Store.FEATURES) {
            server.on("/sapi/features/" + feature, "activate", call -> activate(call, feature, "active"));
            server.on("/sapi/features/" + feature, "deactivate", call -> activate(call, feature, "activatable"));
        }
    }

    private void login(Call call) throws IOException {
        String[] credentials = call.basicCredentials();
        Store.Account account = credentials != null ? call.store.authenticate(credentials[0], credentials[1]) : call.account;
        if (account == null) {
            call.error(401, "SEC-1002", "Wrong user name or password");
            return;
        }
        String key = call.store.openSession(account);
        call.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + key + "; Path=/; HttpOnly");
        JsonObject data = new JsonObject();
        data.addProperty("jsessionid", key);
        data.addProperty("validationkey", key);
        call.data(data);
    }

    private void logout(Call call) throws IOException {
        call.store.closeSession(call.sessionKey);
        call.data(new JsonObject());
    }

    private void information(Call call) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("sapiversion", SAPI_VERSION);
        info.addProperty("sapi.upload.max-size-in-mb", "2048");
        info.addProperty("trash.cleanup.items-expire-time-in-minutes", String.valueOf(30 * 24 * 60));
        info.add("features", new JsonArray());
        info.addProperty("responsetime", call.store.now());
        call.json(200, info);
    }

    private void features(Call call) throws IOException {
        JsonArray features = new JsonArray();
        synchronized (call.account.features) {
            for (java.util.Map.Entry<String, String> entry : call.account.features.entrySet()) {
                JsonObject feature = new JsonObject();
                feature.addProperty("name", entry.getKey());
                feature.addProperty("status", entry.getValue());
                feature.add("packages", new JsonArray());
                feature.addProperty("deactivatablebyuser", true);
                features.add(feature);
            }
        }
        JsonObject data = new JsonObject();
        data.add("features", features);
        call.data(data);
    }

    /** Turns a feature of the account on or off; 304 when it already is. */
    private void activate(Call call, String name, String status) throws IOException {
        synchronized (call.account.features) {
            if (status.equals(call.account.features.get(name))) {
                call.send(304, null, new byte[0]);
                return;
            }
            call.account.features.put(name, status);
        }
        call.data(new JsonObject());
    }
}
