/*
 * Connects a SearchView in the toolbar to a SearchScreenController for one source. Every text
 * change and every submit is passed to search. The controller calls back through
 * SearchScreenListener to place the results fragment, toggle the submit button, log analytics and
 * report state changes. The controller is built at the end of onCreate from the source id and the
 * app's UI state and labels, and is then asked to showSuggestions. Closing the field or pressing
 * the up arrow finishes the activity.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsTracker;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SearchFilterListener;
import com.gallavio.client.controller.SearchScreenController;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.SearchScreenListener;
import com.gallavio.util.StringUtils;

/**
 * Searches the items of one source. The source's grid is shown under a search field; each
 * change of the query filters the grid, and an empty query shows all the items again. The
 * source id comes in REFRESHABLE_PLUGIN_ID_PARAM and the field's hint in EXTRA_SEARCH_HINT.
 */
public class AndroidSearchScreen extends ScreenBasicFragmentActivity implements SearchScreenListener {

    private SearchScreenController searchController;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsearchscreen);

        Toolbar toolbar = findViewById(R.id.search_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Bundle extras = getIntent().getExtras();
        // Both extras have defaults when missing: the source id falls back to 2048, and with no
        // hint the field keeps its default hint.
        int sourceId = extras != null ? extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048) : 2048;
        String hint = extras != null ? extras.getString("EXTRA_SEARCH_HINT") : null;

        searchView = findViewById(R.id.search_view);
        // setIconified(false) opens the field already expanded instead of as a search icon.
        searchView.setIconified(false);
        if (StringUtils.isNotBlank(hint)) {
            searchView.setQueryHint(hint);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchController.search(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every edit re-runs the search, including clearing the field to an empty query.
                searchController.search(query);
                return true;
            }
        });
        // Closing the field leaves the search.
        searchView.setOnCloseListener(() -> {
            finish();
            return true;
        });

        Controller controller = Controller.getInstance();
        searchController = new SearchScreenController(this, sourceId, controller.getUiState(), controller.getLabels());
        searchController.showSuggestions();
    }

    @Override
    public void setSearchEnabled(boolean enabled) {
        // Only the SearchView's submit button follows this flag; typing still filters either way.
        searchView.setSubmitButtonEnabled(enabled);
    }

    @Override
    public void onSearchResult(SearchFilterListener resultListener) {
        // The results' filter listener is stored on the controller through setListener.
        searchController.setListener(resultListener);
    }

    @Override
    public void onSearchEvent(String action, ExtraValue query) {
        // The query is logged as the ITEM extra of a SEARCH event; the action argument is not
        // sent.
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.setValue(ExtraKey.ITEM, query);
        AnalyticsTracker.track(Event.SEARCH, extras);
    }

    /**
     * The source's grid shows the results.
     */
    @Override
    public void onSearchScreen(LifecycleScreen screen) {
        // The check stops a later call from replacing a results fragment that is already in place,
        // such as one restored after recreation. commitNow makes the fragment findable at once by
        // onSearchStateChanged.
        if (getSupportFragmentManager().findFragmentById(R.id.search_screen_content) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.search_screen_content, (Fragment) screen)
                    .commitNow();
        }
    }

    @Override
    public void onSearchStateChanged(SearchScreenController.SearchScreenState state) {
        // The results are scrolled back to the top whenever the search starts or ends.
        Fragment results = getSupportFragmentManager().findFragmentById(R.id.search_screen_content);
        // Only a FullSourceView gets scrolled; any other fragment, or none, is left as it is.
        if (results instanceof FullSourceView) {
            ((FullSourceView) results).scrollToTop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isSearchEnabled() {
        // Always false here, whatever the state of the search field.
        return false;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_ID;
    }
}
