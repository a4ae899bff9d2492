/*
 * Posts a log body to the signed-in test server's /client-log path through the app's connection
 * factory. It checks that the server recorded the whole body, once with a known length and once
 * with length -1. The recorded request is matched as path, query and body in one string.
 */
package com.gallavio.platform.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallavio.folders.TestSapiServer;
import com.gallavio.http.HttpConnection;
import com.gallavio.http.HttpConnectionFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A POST through the app's connection sends the body that it is given, as the log sender posts its log. */
@RunWith(RobolectricTestRunner.class)
public class OkHttp3ConnectionAdapterTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @Test
    public void aBufferedBodyIsPostedWhole() throws Exception {
        String log = "MyDrive Log\n\nDevice model: robolectric";
        byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
        HttpConnection connection = HttpConnectionFactory.getInstance().newPostRequest(server.url() + "/client-log");
        connection.setMethod("POST");
        connection.setHeader("Content-Type", "text/plain");
        // bytes.length is 38 here, and all the characters are ASCII, so writeBody is told the
        // exact size of what it is given.
        connection.writeBody(new BufferedInputStream(new ByteArrayInputStream(bytes)), bytes.length);

        assertEquals(200, connection.getResponseCode());
        assertTrue(server.requests.toString(), server.requests.contains("/client-log?null " + log));
    }

    @Test
    public void aBodyOfUnknownLengthIsPostedWhole() throws Exception {
        // A log read from two parts: the stream has only the first part available at the start.
        String head = "MyDrive Log\n\n";
        String log = "Device model: robolectric";
        InputStream body = new SequenceInputStream(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8)));
        HttpConnection connection = HttpConnectionFactory.getInstance().newPostRequest(server.url() + "/client-log");
        connection.setMethod("POST");
        connection.setHeader("Content-Type", "text/plain");
        // A length of -1 leaves the size unknown, and SequenceInputStream.available() reports only
        // its current part, so a writer that stopped there would send just the 13-byte head.
        connection.writeBody(body, -1);

        assertEquals(200, connection.getResponseCode());
        // The body must arrive as head followed by log, with no part missing.
        assertTrue(server.requests.toString(), server.requests.contains("/client-log?null " + head + log));
    }
}
