/*
 * Media source ordered by modification_date, with ties broken on guid or id as in
 * SortedMediaSource.
 */
package com.gallavio.client.source.media2;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.storage.Table;

public class ModificationDateSource extends SortedMediaSource {

    public ModificationDateSource(Table table, BaseSyncSource sourceConfig, Controller controller) {
        super(table, sourceConfig, controller, byModificationDate());
    }

    /**
     * No direction is given, so SortedMediaSource falls back to descending: "modification_date
     * DESC".
     */
    public static OrderingCriterion byModificationDate() {
        return new OrderingCriterion("modification_date");
    }

}
