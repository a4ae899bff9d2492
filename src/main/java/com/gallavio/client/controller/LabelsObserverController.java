/*
 * Tells a refresh screen to refresh whenever the labels table reports a change. attachView stores
 * the screen and registers a new listener on the table, and destroy removes it again. destroy must
 * therefore follow attachView, and each should be called once: a second attachView registers
 * another listener and loses the reference to the first.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.StorageListener;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.RefreshScreen;

import java.util.List;

public class LabelsObserverController implements ScreenPresenter {

    private RefreshScreen view;
    private Labels labels;
    private LabelsListener listener;

    LabelsObserverController(final Labels labels) {
        this.labels = labels;
    }

    @Override
    public void destroy() {
        labels.getLabelsTable().removeListener(listener);
    }

    public static LabelsObserverController create() {
        final Labels labels = Controller.getInstance().getLabels();

        return new LabelsObserverController(labels);
    }

    @Override
    public void attachView(final RefreshScreen view) {
        this.view = view;
        listener = new LabelsListener();
        labels.getLabelsTable().addListener(listener);
    }

    /**
     * Only table changes and item changes call onRefreshed; added items, refreshes and other
     * events are ignored.
     */
    private class LabelsListener implements StorageListener {
        @Override
        public void onItemAdded(StorageRecord item) {
        }

        @Override
        public void onTablesChanged(List<Table.TupleOperation> operations) {
            view.onRefreshed();
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onEvent(Object eventData) {
        }

        @Override
        public void onItemChanged(StorageRecord item) {
            view.onRefreshed();
        }
    }
}
