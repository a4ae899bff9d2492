/*
 * Dismissal expiry bound to the upload timestamp key; create() supplies the shared Clock, while
 * the protected constructor accepts any Clock.
 */
package com.gallavio.dal;

import app.store.Store;
import com.gallavio.util.Clock;

public class UploadDismissalExpiry extends DismissalExpiry {

    protected UploadDismissalExpiry(Store settings, Clock clock) {
        super(settings, "UPLOAD_LAST_DISMISSED_TIMESTAMP", clock);
    }

    public static UploadDismissalExpiry create(Store settings) {
        return new UploadDismissalExpiry(settings, Clock.getInstance());
    }

}
