/*
 * Records one analytics event per import through the injected Monitor. Each call builds a fresh
 * extras bundle with two entries: whether the import was manual or automatic, and an item value
 * derived from the source context's name.
 */
package app.analytics;

import app.db.SourceContext;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.analytics.monitor.Monitor;
import com.gallavio.analytics.naming.AnalyticsBundles;

public class ImportAnalytics {

    private final Monitor tracker;

    public ImportAnalytics(Monitor tracker) {
        this.tracker = tracker;
    }

    private AnalyticsExtras buildExtras(boolean visible, SourceContext sourceContext) {

        AnalyticsExtras extras = new AnalyticsExtras();

        // A visible import is tagged as manual, and any other import is tagged as automatic.
        extras.setValue(ExtraKey.MODE, visible ? ExtraValue.IMPORT_MANUAL : ExtraValue.IMPORT_AUTO);
        extras.setValue(ExtraKey.ITEM, AnalyticsBundles.Companion.toItemExtraValue(sourceContext.getName()));

        return extras;
    }

    public void trackImport(boolean visible, SourceContext sourceContext) {
        tracker.logEventWithExtras(Event.IMPORT, buildExtras(visible, sourceContext));
    }
}
