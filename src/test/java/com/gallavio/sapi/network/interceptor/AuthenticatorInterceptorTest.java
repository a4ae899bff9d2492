/*
 * Sends one request through a client holding BasicAuthInterceptor to a one-shot loopback socket
 * server, which answers with a chunked body that it never finishes. The test expects an
 * IOException. The Logger is a dynamic proxy whose every method returns null, and the other
 * callbacks ignore their arguments.
 */
package com.gallavio.sapi.network.interceptor;

import static org.junit.Assert.fail;

import android.app.Application;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A SAPI answer whose connection breaks off partway fails the call; it is not handed on as a shorter answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticatorInterceptorTest {

    @Test
    public void anAnswerCutOffMidwayFailsTheCall() throws Exception {
        AuthenticatorInterceptorInterfaces.Logger logger = (AuthenticatorInterceptorInterfaces.Logger) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{AuthenticatorInterceptorInterfaces.Logger.class}, (proxy, method, args) -> null);
        AuthenticatorInterceptorInterfaces callbacks = new AuthenticatorInterceptorInterfaces(
                () -> "http://127.0.0.1", cause -> { }, null, logger, error -> { });
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new BasicAuthInterceptor(null, callbacks)).build();
        // Port 0 takes any free port on the loopback address, and the backlog of one suits the
        // single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // The first chunk of a chunked answer, then the connection closes.
                try (Socket socket = server.accept()) {
                    // Reading once before answering lets the request arrive first.
                    socket.getInputStream().read(new byte[8192]);
                    // The chunk header b is hex 11, the exact length of the 11 characters after
                    // it, but no final zero-size chunk is sent before the socket closes.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "b\r\n{\"data\":{\"m\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            Request request = new Request.Builder().url("http://127.0.0.1:" + server.getLocalPort() + "/sapi/media").build();
            try (Response response = client.newCall(request).execute()) {
                // fail throws an AssertionError, which the IOException catch below does not take,
                // so a body that comes back fails the test.
                fail("The cut-off answer came back as " + response.body().string());
            } catch (IOException expected) {
            }
        }
    }
}
