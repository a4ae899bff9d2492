package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.folders.TestSapiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** My connections: the screen lists the external services that the gallery imports from, and a tap on one not connected opens its settings. */
@RunWith(RobolectricTestRunner.class)
public class AndroidMyConnectionsScreenTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    /** The services cache is kept in a database that outlives a test: it is emptied before and after. */
    @Before
    @After
    public void clearCache() {
        Controller.getInstance().getServices().clearCache();
    }

    @Test
    public void importServicesAreListedAndOpenTheirSettings() {
        // The services as the refresh from the server caches them.
        ServiceInfo dropbox = new ServiceInfo();
        dropbox.setServiceKey("dropbox");
        dropbox.setDisplayName("Dropbox");
        dropbox.setDescription("Import your Dropbox pictures");
        Controller.getInstance().getServices().storeService(dropbox);
        ServiceInfo unknown = new ServiceInfo();
        unknown.setServiceKey("fax");
        unknown.setDisplayName("Fax");
        Controller.getInstance().getServices().storeService(unknown);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidMyConnectionsScreen.class);
        AndroidMyConnectionsScreen screen = Robolectric.buildActivity(AndroidMyConnectionsScreen.class, intent).setup().get();
        TestSapiServer.waitFor(() -> true);
        ListView services = findList(screen);
        // The header, then the one service that a source imports from.
        assertEquals(2, services.getAdapter().getCount());
        assertEquals(dropbox.getServiceKey(), ((ServiceInfo) services.getItemAtPosition(1)).getServiceKey());

        services.performItemClick(services.getChildAt(1), 1, 1);

        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidServiceSettingsScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("dropbox", next.getStringExtra("SERVICE_NAME_PARAM"));
    }

    private static ListView findList(AndroidMyConnectionsScreen screen) {
        return (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }
}
