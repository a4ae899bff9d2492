package com.gallavio.android.activities;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local stand-in for the server in the tests: it answers each path with the test's own answer and records the requests. */
public final class TestSapiServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TestSapiServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String query = exchange.getRequestURI().getQuery();
            String[] answer = answers.getOrDefault(path + "?" + query, answers.getOrDefault(path, new String[] {"404", "{}"}));
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Answers the requests of the given path, or path and query ("/sapi/x?action=get"), with the status and the JSON body. */
    public TestSapiServer answer(String path, int status, String json) {
        answers.put(path, new String[] {String.valueOf(status), json});
        return this;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
