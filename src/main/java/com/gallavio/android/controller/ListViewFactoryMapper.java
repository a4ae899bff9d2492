/*
 * Picks a ListViewFactory from a view type string, and each call returns a new factory.
 */
package com.gallavio.android.controller;

public class ListViewFactoryMapper {
    public static ListViewFactory forViewType(String viewType) {
        // Unknown view types get the same factory as LABELS_LIST, and a null viewType makes the
        // string switch throw NullPointerException.
        switch (viewType) {
            case "ALBUMS_DETAILED":
                return new DefaultLabelViewFactory();
            case "LABELS_GRID":
                return new ItemActionFactory();
            case "PROVIDER_LABELS_LIST_NO_MENU":
                return new FlaggedLabelViewFactory(false);
            case "LABELS_LIST":
            default:
                return new FlaggedLabelViewFactory(true);
        }
    }
}
