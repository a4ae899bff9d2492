/*
 * Media source ordered by the uploaded column.
 */
package com.gallavio.client.source.media2;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.storage.Table;

public class UploadedSource extends SortedMediaSource {

    public UploadedSource(Table table, BaseSyncSource sourceConfig, Controller controller) {
        super(table, sourceConfig, controller, byUploaded());
    }

    /**
     * With an empty direction, the order clause becomes "uploaded DESC", followed by the guid or
     * id tie-breaker.
     */
    public static OrderingCriterion byUploaded() {
        return new OrderingCriterion("uploaded");
    }

}
