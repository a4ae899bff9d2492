/*
 * Tests the login screen against a local HttpServer started on a free port for each test. In the
 * first test, the server records each request's method, URI and Authorization header and refuses
 * with 401. The test checks that the typed name and password reach the login call as Basic
 * credentials, that the typed address becomes the configured browser URL, and that the refusal
 * text appears in a dialog. In the second test, the server answers 500. There, a blank password
 * and an address without a scheme are each refused by dialog, and the server must see no request.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The login screen: the server address, name and password go to the server's login call and a refusal is shown; blank fields or a bad address are refused before any request. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void loginButtonSendsTheAccountToTheServerAndShowsItsRefusal() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler runs on the server's own thread, so requests go into a thread-safe queue
        // that the test thread polls.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"error\":{\"code\":\"SEC-1002\",\"message\":\"wrong credentials\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The address is built from the port actually bound.
        String serverUrl = "http://localhost:" + server.getAddress().getPort();

        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.LOGIN_SCREEN_ID);
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class, intent).setup().get();

        ((EditText) login.findViewById(R.id.account_server_entry)).setText(serverUrl);
        ((EditText) login.findViewById(R.id.loginscreen_lblusername)).setText("alice");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("secret");
        login.findViewById(R.id.loginscreen_btnlogin).performClick();

        String request = null;
        // At most 100 rounds, each advancing the main looper by 100 ms and waiting up to 100 ms
        // for a request, so about 10 s in all.
        for (int i = 0; i < 100 && request == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            request = requests.poll(100, TimeUnit.MILLISECONDS);
        }
        // Expects a POST to the login action, with the Authorization header set to Basic and the
        // Base64 of the name and password joined by a colon.
        assertEquals("POST /sapi/login?action=login Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8")), request);
        Configuration configuration = Controller.getInstance().getConfiguration();
        // The address typed on the screen must be saved as the configuration's browser URL.
        assertEquals(serverUrl, configuration.getBrowserUrl());
        // The server refused the password: once the progress has gone, the screen says so.
        String shown = null;
        // Waits until the latest showing dialog holds the invalid-credentials text. A dismissed
        // dialog counts as showing no text, so the progress dialog does not end the wait early.
        for (int i = 0; i < 50 && !login.getString(R.string.status_invalid_credentials).equals(shown); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            shown = message == null ? null : message.getText().toString();
        }
        assertEquals(login.getString(R.string.status_invalid_credentials), shown);
    }

    @Test
    public void incompleteOrInvalidInputIsRefusedWithoutARequest() throws Exception {
        // The server answers 500 but should never be reached; it only exists so that a request
        // would be recorded if one were sent.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.LOGIN_SCREEN_ID);
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class, intent).setup().get();

        ((EditText) login.findViewById(R.id.account_server_entry)).setText("http://localhost:" + server.getAddress().getPort());
        ((EditText) login.findViewById(R.id.loginscreen_lblusername)).setText("alice");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("   ");
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(login.getString(R.string.login_failed_empty_params), messageShown());

        ((EditText) login.findViewById(R.id.account_server_entry)).setText("localhost:" + server.getAddress().getPort());
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("secret");
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(login.getString(R.string.status_invalid_url), messageShown());

        // Waits 200 ms for any late request; null means neither click got past the screen's own
        // checks.
        assertEquals(null, requests.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Returns the message text of the latest dialog while it is showing, or null when no dialog is
     * shown or it has no message view.
     */
    private static String messageShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
