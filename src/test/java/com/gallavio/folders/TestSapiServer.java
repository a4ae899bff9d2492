package com.gallavio.folders;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.systeminformation.model.SystemInformation;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tests' own server on the loopback interface: answers each "path?action", or each action on a
 * path, with the JSON (and status) that the test gave, records what was asked, and points the
 * signed-in configuration at itself. As a test's @Rule it is closed when the test ends.
 */
public final class TestSapiServer implements AutoCloseable, TestRule {

    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /** The bytes that a "path?action" serves as they are, e.g. a file to download. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The statuses that answer(...) gave; other answers come with 200. */
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /** "path?action body" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private boolean signInEachTest;

    public TestSapiServer() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            String action = null;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("action=")) {
                        action = pair.substring("action=".length());
                    }
                }
            }
            String key = exchange.getRequestURI().getPath() + "?" + action;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            requests.add(key + " " + body.toString(StandardCharsets.UTF_8.name()));
            // An answer for the path serves each of its actions.
            String answered = answers.containsKey(key) ? key : exchange.getRequestURI().getPath();
            String answer = answers.get(answered);
            byte[] bytes = files.containsKey(key) ? files.get(key)
                    : (answer == null ? "{\"success\":\"true\",\"data\":{}}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(statuses.getOrDefault(answered, 200), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** A server for a test's @Rule that signs the user in (signIn) as each test starts. */
    public static TestSapiServer signedIn() {
        TestSapiServer server = new TestSapiServer();
        server.signInEachTest = true;
        return server;
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    if (signInEachTest) {
                        signIn();
                    }
                    test.evaluate();
                } finally {
                    close();
                }
            }
        };
    }

    /** Answers the requests of the given "path?action", or of each action on the path, with the status and the JSON body. */
    public TestSapiServer answer(String key, int status, String json) {
        answers.put(key, json);
        statuses.put(key, status);
        return this;
    }

    /** The server's address, e.g. for the URLs of items that it serves. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Signs the user in as the OAuth2 login stores it, against this server, on a new app: the
     * stored items of an earlier test are dropped first (ScreenTestSupport).
     */
    public void signIn() {
        ScreenTestSupport.freshApp();
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setBrowserUrl(url());
        configuration.setAuthType(1);
        configuration.setOauth2AccessToken("access-token");
        configuration.setOauth2RefreshToken("refresh-token");
        configuration.setOauth2ExpiresIn("3600");
        configuration.setOauth2LastRefreshDate(System.currentTimeMillis());
        configuration.setCredCheckPending(false);
        configuration.setTermsAccepted(true);
        configuration.setTermsCheckedAt(System.currentTimeMillis());
        configuration.setEmailRequestPending(false);
        // Saving tells the listeners of the login settings, as the login's own save does.
        configuration.save();
    }

    /**
     * Keeps the server's system information (SAPI version, features) as the app's repository does
     * after fetching it; its service took the server address at the app's start.
     */
    public static void loadSystemInformation(String json) {
        Controller.getInstance().getAppStatus().saveSystemInformation(new Gson().fromJson(json, SystemInformation.class));
    }

    /** True once a request for "path?action" has come. */
    public boolean asked(String key) {
        for (String request : requests) {
            if (request.startsWith(key + " ")) {
                return true;
            }
        }
        return false;
    }

    /** The names of the files whose upload was asked for (upload/...?save-metadata), in order. */
    public List<String> uploadedNames() {
        List<String> names = new java.util.ArrayList<>();
        for (String request : requests) {
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("^/sapi/upload/\\w+\\?save-metadata .*?\"name\":\"([^\"]+)\"").matcher(request);
            if (name.find()) {
                names.add(name.group(1));
            }
        }
        return names;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
