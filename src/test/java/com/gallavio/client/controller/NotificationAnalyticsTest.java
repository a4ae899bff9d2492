/*
 * Checks that NotificationAnalytics.createClickIntent gives each notification its own
 * PendingIntent. It builds two click intents in a row, then reads the first one's saved Intent
 * back through the Robolectric shadow. The check confirms that the second call did not overwrite
 * the first one's events or target.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A notification's click keeps its own events and target when a later notification gets its click. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAnalyticsTest {

    @Test
    public void earlierClickKeepsItsEventsAndTarget() {
        Application app = RuntimeEnvironment.getApplication();
        // Both targets use request code 0 and differ only in their action, which is enough for the
        // final assertion to tell connections from family.
        PendingIntent connections = PendingIntent.getActivity(app, 0, new Intent("connections"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent family = PendingIntent.getActivity(app, 0, new Intent("family"), PendingIntent.FLAG_IMMUTABLE);

        PendingIntent first = NotificationAnalytics.createClickIntent(NotificationAnalytics.Events.MY_CONNECTIONS, connections, app);
        NotificationAnalytics.createClickIntent(NotificationAnalytics.Events.CREATE_FAMILY, family, app);

        Intent sent = shadowOf(first).getSavedIntent();
        assertEquals(NotificationAnalytics.Events.MY_CONNECTIONS, sent.getSerializableExtra("EXTRA_ANALYTICS_EVENTS"));
        assertEquals(connections, sent.getParcelableExtra("EXTRA_PENDING_INTENT"));
    }
}
