/*
 * Reports a promotion event to analytics, naming it from the eventname query parameter of the
 * incoming URI.
 */
package com.gallavio.client.engine;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.AnalyticsTracker;
import com.gallavio.util.StringUtils;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

/**
 * Handler for PROMOTION commands.
 *
 */
public class PromotionAction implements ClientActionDispatcher.ClientActionHandler {

    @Override
    public void handle(URI uri) {
        Map<String, Vector<String>> params = StringUtils.parseQueryParams(uri.toString());
        Vector<String> values = params.get("eventname");
        // Only the first value counts, so ?eventname=a&eventname=b tracks a; the parameter is
        // expected to be present.
        String eventName = values.get(0);
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.setString(ExtraKey.NAME, eventName);
        AnalyticsTracker.track(Event.PROMOTION, extras);
    }
}
