/*
 * Stand-in for Firebase Performance Monitoring's URLConnection wrapper
 * (com.google.firebase:firebase-perf), which is not served here. instrument hands back the same
 * connection unchanged and only notes its URL in memory; nothing is measured or sent anywhere.
 * Only the members that the app calls are here.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebasePerfUrlConnection {

    private static final int MAX_RECORDS = 200;

    private static final List<String> instrumentedUrls = new ArrayList<>();

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        if (connection instanceof URLConnection) {
            String url = String.valueOf(((URLConnection) connection).getURL());
            synchronized (instrumentedUrls) {
                if (instrumentedUrls.size() == MAX_RECORDS) {
                    instrumentedUrls.remove(0);
                }
                instrumentedUrls.add(url);
            }
        }
        return connection;
    }

    /** Stand-in only: the URLs of the connections handed to instrument, oldest first. */
    public static List<String> getInstrumentedUrls() {
        synchronized (instrumentedUrls) {
            return Collections.unmodifiableList(new ArrayList<>(instrumentedUrls));
        }
    }
}
