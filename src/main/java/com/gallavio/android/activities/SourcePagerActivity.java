package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import bd.com.robi.mydrive.R;

import app.db.SourceContext;

import com.gallavio.client.controller.Controller;
import com.gallavio.search.SearchHintViewHandler;
import com.gallavio.search.SearchHintsProvider;

/**
 * Screen of one source, such as the documents or the music: the source's pages under tabs, and a
 * search field whose hint suggests what to look for. Tapping the field opens the search of the
 * source.
 */
public abstract class SourcePagerActivity extends ScreenBasicFragmentActivity {

    /**
     * The id of the source shown.
     */
    protected abstract int getPluginId();

    /**
     * Where the hints of the search field come from.
     */
    protected abstract SearchHintsProvider getSearchHintHandler();

    private SourceContext source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsourcepager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        source = Controller.getInstance().getContentStore().getSourceById(getPluginId());
        setTitle(source.getName());

        SearchView searchView = findViewById(R.id.searchView);
        new SearchHintViewHandler(searchView, this::openSearch).refresh(getSearchHintHandler());

        if (savedInstanceState == null) {
            SourcePagerFragment pages = new SourcePagerFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getPluginId());
            pages.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.common_fragmentcontainer, pages)
                    .commit();
        }
        findViewById(R.id.tablayout).setVisibility(View.VISIBLE);
    }

    private void openSearch() {
        Controller.getInstance().getUiState().openSearch(this, source, "");
    }

    @Override
    public boolean onSearchRequested() {
        openSearch();
        return true;
    }

    /**
     * The upload item opens the selective upload of the source shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_fullsource_upload) {
            Controller.getInstance().getUiState().showScreenForSource(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, source);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
