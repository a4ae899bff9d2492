/*
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper (com.google.firebase:firebase-perf),
 * which is not served here. execute runs the call as OkHttp would and keeps a small record of it
 * (URL, method, status, time taken) in memory; nothing is sent anywhere. Only the members that the
 * app calls are here.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    private static final int MAX_RECORDS = 200;

    private static final List<String> records = new ArrayList<>();

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        Request request = call.request();
        long start = System.nanoTime();
        try {
            Response response = call.execute();
            record(request, String.valueOf(response.code()), start);
            return response;
        } catch (IOException | RuntimeException e) {
            record(request, "failed: " + e, start);
            throw e;
        }
    }

    private static void record(Request request, String outcome, long startNanos) {
        long millis = (System.nanoTime() - startNanos) / 1_000_000L;
        String line = request.method() + " " + request.url() + " -> " + outcome + " in " + millis + " ms";
        synchronized (records) {
            if (records.size() == MAX_RECORDS) {
                records.remove(0);
            }
            records.add(line);
        }
    }

    /** Stand-in only: the most recent requests measured, oldest first. */
    public static List<String> getRecords() {
        synchronized (records) {
            return Collections.unmodifiableList(new ArrayList<>(records));
        }
    }
}
