/*
 * Keeps an attached view in step with the labels table: attachView registers a storage listener on
 * that table, and adds, changes, refreshes and table operations each make the view refresh.
 * destroy removes the listener and drops the view, after which late callbacks do nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.StorageListener;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.RefreshableView;

import java.util.List;

/**
 * Presenter of a label collection: refreshes the attached view whenever the labels table changes.
 */
public class LabelCollectionViewController implements ListPresenter {

    private RefreshableView view;
    private final Labels labels;
    /**
     * Null before attachView and after destroy, so destroy without an attach, or a second destroy,
     * removes nothing.
     */
    private LabelsListener listener;

    LabelCollectionViewController(final Labels labels) {
        this.labels = labels;
    }

    public static LabelCollectionViewController create() {
        return new LabelCollectionViewController(Controller.getInstance().getLabels());
    }

    @Override
    public void attachView(final RefreshableView view) {
        this.view = view;
        listener = new LabelsListener();
        labels.getLabelsTable().addListener(listener);
    }

    @Override
    public void destroy() {
        if (listener != null) {
            labels.getLabelsTable().removeListener(listener);
            listener = null;
        }
        view = null;
    }

    private void refreshView() {
        // Read into a local, so a concurrent destroy cannot turn the view null between the check
        // and the call.
        RefreshableView current = view;
        if (current != null) {
            current.refresh();
        }
    }

    private class LabelsListener implements StorageListener {
        @Override
        public void onItemAdded(StorageRecord item) {
            refreshView();
        }

        @Override
        public void onItemChanged(StorageRecord item) {
            refreshView();
        }

        /**
         * Generic events carry no table change, so the view is left as it is.
         */
        @Override
        public void onEvent(Object eventData) {
        }

        @Override
        public void onRefresh() {
            refreshView();
        }

        @Override
        public void onTablesChanged(List<Table.TupleOperation> operations) {
            refreshView();
        }
    }
}
