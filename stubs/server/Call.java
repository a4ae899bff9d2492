package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the stand-in: its parameters (query and form), body and the account of its
 * session, and the ways to answer it. An answer in the SAPI envelope carries the server time in
 * responsetime.
 */
public final class Call {

    public final HttpExchange exchange;
    public final Store store;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final byte[] body;
    /** The account of the session, or null when the call has none. */
    public final Store.Account account;
    /** The validation key or access token that identified the session. */
    public final String sessionKey;

    Call(HttpExchange exchange, Store store) throws IOException {
        this.exchange = exchange;
        this.store = store;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
        String key = param("validationkey");
        if (key == null) key = cookie("JSESSIONID");
        if (key == null) key = oauthAccessToken();
        Store.Account owner = store.session(key);
        this.sessionKey = owner != null ? key : null;
        this.account = owner;
    }

    private void parse(String query) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    public String param(String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    public List<String> params(String name) {
        return params.getOrDefault(name, List.of());
    }

    public long longParam(String name, long otherwise) {
        String value = param(name);
        return value == null || value.isEmpty() ? otherwise : Long.parseLong(value);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public byte[] body() {
        return body;
    }

    /** The JSON body, an empty object when there is none. */
    public JsonObject json() {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** The "data" object of the JSON body, as the app wraps its requests. */
    public JsonObject data() {
        JsonObject json = json();
        return json.has("data") && json.get("data").isJsonObject() ? json.getAsJsonObject("data") : json;
    }

    /** The address of the stand-in as the caller reached it, e.g. for the URLs of the items. */
    public String baseUrl() {
        return "http://" + header("Host");
    }

    private String cookie(String name) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String line : cookies) {
            for (String cookie : line.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return pair[1];
            }
        }
        return null;
    }

    /** The access token of an "Authorization: oauth base64(json)" header. */
    private String oauthAccessToken() {
        String authorization = header("Authorization");
        if (authorization == null || !authorization.startsWith("oauth ")) return null;
        try {
            String json = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            JsonObject data = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
            return data != null && data.has("accesstoken") ? data.get("accesstoken").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user name and password of an "Authorization: Basic" header, or null. */
    public String[] basicCredentials() {
        String authorization = header("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        String[] credentials = pair.split(":", 2);
        return credentials.length == 2 ? credentials : null;
    }

    /** Answers {"success":"true","data":data,"responsetime":now}. */
    public void data(JsonElement data) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", "true");
        envelope.add("data", data);
        envelope.addProperty("responsetime", store.now());
        json(200, envelope);
    }

    /** Answers the JSON as it is. */
    public void json(int status, JsonElement json) throws IOException {
        send(status, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers a SAPI error: {"error":{"code":code,"message":message}} with the status. */
    public void error(int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject envelope = new JsonObject();
        envelope.add("error", error);
        envelope.addProperty("responsetime", store.now());
        json(status, envelope);
    }

    public void html(String page) throws IOException {
        send(200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html>" + page + "</html>").getBytes(StandardCharsets.UTF_8));
    }

    public void redirect(String url) throws IOException {
        exchange.getResponseHeaders().set("Location", url);
        send(302, null, new byte[0]);
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
