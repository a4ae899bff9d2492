/*
 * Listener for search screen activity: enabling search, delivering result listeners, reporting
 * search events with a query value, handing over the screen, and state changes.
 */
package com.gallavio.client.ui;

import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.SearchFilterListener;
import com.gallavio.client.controller.SearchScreenController;

public interface SearchScreenListener {
    public void setSearchEnabled(boolean enabled);
    public void onSearchResult(SearchFilterListener resultListener);
    public void onSearchEvent(String action, ExtraValue query);
    public void onSearchScreen(LifecycleScreen screen);
    public void onSearchStateChanged(SearchScreenController.SearchScreenState state);
}
