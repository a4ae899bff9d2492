/*
 * Drives a source's search screen. showSuggestions puts the source's grid into the view, and each
 * search(query) passes the text to the registered filter listener. An empty query moves the screen
 * to the suggestion page and any other query to the results page. The view is told only when the
 * state actually changes, and selectLabel opens labels through the label picker by id.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import com.gallavio.analytics.naming.AnalyticsBundles;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.SearchScreenListener;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * Controls the search screen of a source.
 */
public class SearchScreenController {

    public enum SearchScreenState {
        SUGGESTION_PAGE,
        IN_SEARCH_PAGE
    }

    private SearchScreenListener view;
    private final SourceContext source;
    private final Labels labels;
    private final ScreenNavigator labelPicker;

    private ThumbnailsGridViewController gridController;
    private SearchFilterListener searchListener;

    private SearchScreenState state;

    public SearchScreenController(SearchScreenListener view,
                                  int sourceType,
                                  ScreenNavigator labelPicker,
                                  Labels labels) {

        this.view = view;
        this.labelPicker = labelPicker;

        // The source is looked up once, by id, when the controller is built.
        source = Controller.getInstance().getContentStore().getSourceById(sourceType);
        this.labels = labels;
    }

    /**
     * Requires the source's grid to be a ThumbnailsGridView, since its settings become the grid
     * controller. Must run before attachGrid, which hands that controller to the view.
     */
    private void bindGrid() {
        LifecycleScreen grid = getSource().getGridView();

        view.onSearchScreen(grid);

        gridController = ((ThumbnailsGridView) grid).getSettings();
    }

    private void attachGrid() {
        view.onSearchResult(gridController);
    }

    public void selectLabel(Long labelId) {
        Label selectedLabel = labels.getLabelById(labelId);

        // Unknown label ids are ignored.
        if (selectedLabel == null) {
            return;
        }

        labelPicker.showLabel(selectedLabel);
    }

    /**
     * Sets the state without notifying the view. A following empty search therefore changes
     * nothing, while a non-empty one switches the view to the results page.
     */
    public void showSuggestions() {
        bindGrid();
        attachGrid();

        state = SearchScreenState.SUGGESTION_PAGE;
    }

    private void updateView(SearchScreenState state) {
        view.onSearchStateChanged(state);

        // Search input stays enabled only on the suggestion page.
        switch (state) {
            case IN_SEARCH_PAGE:
                view.setSearchEnabled(false);
                break;
            case SUGGESTION_PAGE:
                view.setSearchEnabled(true);
                break;
            default:
                break;
        }
    }

    private void setState(SearchScreenState state) {
        // The state is null until first set, so a first call from search notifies the view.
        if (this.state == state) {
            return;
        }

        this.state = state;

        updateView(state);
    }

    private void updateStateForQuery(String query) {
        // Only the exact empty string returns to suggestions; a blank or null query counts as a
        // search.
        SearchScreenState state = "".equals(query)
                ? SearchScreenState.SUGGESTION_PAGE : SearchScreenState.IN_SEARCH_PAGE;

        setState(state);
    }

    private void notifyQuery(String query) {
        // Without a listener the query neither filters nor records the analytics event, though the
        // state still updates.
        if (searchListener != null) {
            searchListener.setSearchFilter(query);

            view.onSearchEvent(query, AnalyticsBundles.Companion.toNameExtraValue(source.getName()));
        }
    }

    public SourceContext getSource() {
        return source;
    }

    public void search(String query) {
        notifyQuery(query);

        updateStateForQuery(query);
    }

    public void setListener(SearchFilterListener listener) {
        this.searchListener = listener;
    }
}
