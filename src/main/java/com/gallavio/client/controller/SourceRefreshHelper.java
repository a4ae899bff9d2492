package com.gallavio.client.controller;

import app.db.SourceContext;

import java.util.Collections;

/**
 * Refreshes one source from the server, for the importers that have just added items to it.
 */
public class SourceRefreshHelper {

    private final SourceContext source;
    private final Controller controller;

    public SourceRefreshHelper(SourceContext source, Controller controller) {
        this.source = source;
        this.controller = controller;
    }

    /**
     * Pulls the changes of the source; true when changes were pending or could not be synced.
     */
    public boolean refresh() {
        return controller.getRefreshTrigger().refresh(true, Collections.singletonList(source));
    }
}
