/*
 * Media source whose rows are ordered by creation_date in a direction the caller chooses.
 * Instances are made only through the ascending or descending factories, which pass "ASC" or
 * "DESC" into the criterion handed to SortedMediaSource.
 */
package com.gallavio.client.source.media2;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.storage.Table;

public class CreationDateSource extends SortedMediaSource {

    private CreationDateSource(Table table, BaseSyncSource sourceConfig, Controller controller, String direction) {
        super(table, sourceConfig, controller, byCreationDate(direction));
    }

    public static CreationDateSource createAscending(Table table, BaseSyncSource sourceConfig, Controller controller) {
        return new CreationDateSource(table, sourceConfig, controller, "ASC");
    }

    public static CreationDateSource createDescending(Table table, BaseSyncSource sourceConfig, Controller controller) {
        return new CreationDateSource(table, sourceConfig, controller, "DESC");
    }

    /**
     * SortedMediaSource appends the given direction after the field, e.g. "creation_date ASC", and
     * then breaks ties on guid or id descending.
     */
    public static OrderingCriterion byCreationDate(String direction) {
        return new OrderingCriterion("creation_date", direction);
    }

}
