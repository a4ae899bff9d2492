package com.gallavio.client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The external services: the refresh that the main screen and the login run imports the server's service list into the local cache, replacing what was there. */
@RunWith(RobolectricTestRunner.class)
public class ExternalServiceStoreTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    /** The services cache is kept in a database that outlives a test: it is emptied before and after. */
    @Before
    @After
    public void clearCache() {
        Controller.getInstance().getServices().clearCache();
    }

    @Test
    public void serverServicesReplaceTheCachedOnes() {
        ExternalServiceStore store = Controller.getInstance().getServices();
        ServiceInfo old = new ServiceInfo();
        old.setServiceKey("instagram");
        old.setDisplayName("Instagram");
        store.storeService(old);
        server.answers.put("/sapi/externalservice?get", "{\"data\":{\"services\":["
                + "{\"servicename\":\"dropbox\",\"displayname\":\"Dropbox\",\"accountname\":\"ann@example.com\","
                + "\"enabledimportsources\":[\"dropbox\"]},"
                + "{\"servicename\":\"facebook\",\"displayname\":\"Facebook\"}]}}");

        store.refreshCompletable().blockingAwait();

        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("/sapi/externalservice?get"));
        Vector<ServiceInfo> services = ServiceInfoHelper.loadServices(Controller.getInstance());
        assertEquals(2, services.size());
        assertEquals("dropbox", services.get(0).getServiceKey());
        assertEquals("ann@example.com", services.get(0).getAccountName());
        assertEquals("facebook", services.get(1).getServiceKey());
        assertEquals("Dropbox", store.getCachedService("dropbox").getDisplayName());
    }
}
