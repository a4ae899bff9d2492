package com.gallavio.android.activities;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.sapi.auth.UserCredentials;
import com.gallavio.sapisync.sapi.SapiValidationStore;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;
import server.Store;

/**
 * The cloud server's stand-in (stubs/server) for a test's @Rule, on a new app (the items of an
 * earlier test dropped, ScreenTestSupport.freshApp): started in this process on a free port of the
 * loopback interface with a new store, and the app's server address pointed at it, as the login
 * screen's server field sets it. atTheAppsAddress() leaves the app's own address: the stand-in
 * that runs there is used, or one is started there as the README starts it (CloudServer.main: the
 * store seeded with the server's picture of the day and a feature hint). The user is signed out
 * and the stand-in started here stopped when the test ends.
 */
public final class CloudServerRule extends ExternalResource {

    private final boolean atTheAppsAddress;
    private CloudServer server;

    public CloudServerRule() {
        this(false);
    }

    private CloudServerRule(boolean atTheAppsAddress) {
        this.atTheAppsAddress = atTheAppsAddress;
    }

    /** The stand-in at the app's own server address (its settings): the one that runs there, or a new one. */
    public static CloudServerRule atTheAppsAddress() {
        return new CloudServerRule(true);
    }

    @Override
    protected void before() {
        ScreenTestSupport.freshApp();
        Configuration configuration = Controller.getInstance().getConfiguration();
        if (atTheAppsAddress) {
            int port = URI.create(configuration.getBrowserUrl()).getPort();
            if (!listens(port)) {
                server = new CloudServer(port, Store.seeded()).start();
            }
            return;
        }
        server = new CloudServer(0).start();
        configuration.setBrowserUrl(server.url());
        configuration.save();
        // The system information service took the server address as the app started: it is built
        // again for this one, as the start builds it.
        AppInitializer.getInstance().createSystemInformation(RuntimeEnvironment.getApplication(), configuration,
                Controller.getInstance().getCustomization());
    }

    private static boolean listens(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void after() {
        ScreenTestSupport.signOut();
        // The session's validation key goes with it, as a log-out drops it.
        SapiValidationStore.getInstance().clearValidationKey();
        if (server != null) {
            server.stop();
        }
    }

    /** What the stand-in started here holds (none when one ran at the app's address before). */
    public Store store() {
        return server.store();
    }

    /**
     * Signs the app in as a user of the stand-in, as a finished log-in leaves it (the system
     * information and the profile fetched); the session of the user before ends.
     */
    public Configuration signIn(String user, String password) throws Exception {
        String key = SapiValidationStore.getInstance().getValidationKey();
        if (key != null && server != null) {
            server.store().closeSession(key);
        }
        // the stand-in started here, or the one that runs at the app's address
        Configuration configuration = SignedInUser.signIn(server != null ? server.url()
                : Controller.getInstance().getConfiguration().getBrowserUrl());
        configuration.createCredentialsProvider().setCredentials(new UserCredentials(user, password, null));
        configuration.save();
        Controller.getInstance().getAppStatus().get(true).blockingGet();
        new ProfileHelper(Controller.getInstance()).fetchProfileOrDefault();
        return configuration;
    }

    /** The account that the stand-in holds from its start (Store.USER). */
    public Store.Account account() {
        return server.store().account(Store.USER);
    }
}
