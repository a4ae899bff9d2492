package com.gallavio.dal;

import app.store.Store;
import com.gallavio.util.Clock;

/**
 * Dismissal expiry stored under the download last dismissed timestamp key.
 */
public class DownloadDismissedTimestamp extends DismissalExpiry {

    /**
     * The store key is fixed here; the expiry rules come from DismissalExpiry.
     */
    protected DownloadDismissedTimestamp(Store store, Clock clock) {
        super(store, "DOWNLOAD_LAST_DISMISSED_TIMESTAMP", clock);
    }

    public static DownloadDismissedTimestamp create(Store store) {
        return new DownloadDismissedTimestamp(store, Clock.getInstance());
    }
}
