/*
 * A configuration action that shows the face consent notification, and can run only while the
 * user's face feature reports ACTIVATABLE. It also counts the rows of the table behind sync source
 * 2048 and logs the result.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.storage.Table;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.features.model.Feature;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;

public class FaceNotificationCheck extends ConfigAction {

    public FaceNotificationCheck(Controller controller) {
        // The callback given to the base action only asks the notification controller to show the
        // face consent notification.
        super(controller,
                new Callback(() -> controller.getNotificationController().showFaceConsentNotification()));
    }

    /**
     * Opens the table and queries it with a filter that projects only the id column, then returns
     * the cursor's row count; no conditions are added here.
     */
    public int countGalleryItems() {
        Table table = controller.getContentStore().getSyncSourceById(2048).getTable();
        RecordCursor recordCursor = null;
        int total;
        try {
            table.open();
            final RecordFilter emptyFilter = table.createFilter();
            emptyFilter.setProjection(new String[]{"id"});
            recordCursor = table.query(emptyFilter);
            total = recordCursor.getCount();
        } catch (Exception e) {
            // Any failure while opening or querying gives a count of zero instead of an exception.
            AppLogger.error("EnableFaceNotifier", "Failed to protected gallery items count", e);
            total = 0;
        } finally {
            try {
                // If open or query failed, recordCursor is still null, and the exception from this
                // call is swallowed like any other close error.
                recordCursor.close();
            } catch (Exception e) {
                // do nothing
            }
        }
        AppLogger.debug("EnableFaceNotifier", "Counting gallery items for face notification: " + total);
        return total;
    }

    private boolean isFeatureActivatable(Feature feature) {
        return feature.getStatus() == Feature.Status.ACTIVATABLE;
    }

    @Override
    public boolean canExecute() {
        // If no user feature is present, the action cannot run; otherwise only the ACTIVATABLE
        // status allows it.
        FaceFeatureCompat compat = new FaceFeatureCompat();
        OptionalValue<Feature> feature = compat.getUserFeature();
        if (feature.isPresent()) {
            return isFeatureActivatable(feature.get());
        }
        return false;
    }

}
