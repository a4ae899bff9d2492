/*
 * Drives the family files grid: the grid cursor comes from the family's ordered view, and the
 * previewer query it returns reads that same view, so both list the same items in one order.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceQuery;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * Controller of the family files page: the documents posted to the family.
 */
public class FamilyDocsViewController extends AndroidFamilyViewController {

    public FamilyDocsViewController(ThumbnailsGridView gridView, Controller controller) {
        super(gridView, controller);
    }

    @Override
    protected Cursor queryCursor() {
        return (Cursor) family.getOrderedView().queryAll(null);
    }

    @Override
    protected SourceQuery createActions() {
        return new FamilyDocsQueryResultProvider();
    }
}
