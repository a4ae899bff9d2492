package com.gallavio.android.ui.filters;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.filters.FilterFactory;
import com.gallavio.client.source.filters.ViewFilter;

import app.db.SourceContext;

/**
 * Creates the filters of a full source grid: each filter carries its kind and its value (the
 * label, the folder, the service, the extensions ...) and knows the grid, the source and the
 * customization it applies to.
 */
public class FullSourceFilterFactory implements FilterFactory {

    private final FullSourceViewController listener;
    private final SourceContext dataStore;
    private final Customization customization;
    private final Controller controller;

    public FullSourceFilterFactory(FullSourceViewController listener, SourceContext dataStore,
                                   Customization customization, Controller controller) {
        this.listener = listener;
        this.dataStore = dataStore;
        this.customization = customization;
        this.controller = controller;
    }

    @Override
    public ViewFilter createFilter(ViewFilter.ID filterID, Object value) {
        return new ValueFilter(filterID, value)
                .setListener(listener)
                .setController(controller)
                .setDataStore(dataStore)
                .setCustomization(customization);
    }

    /**
     * A filter of the given kind holding the given value.
     */
    private static class ValueFilter extends ViewFilter<Object> {

        private final ViewFilter.ID filterId;

        ValueFilter(ViewFilter.ID filterId, Object value) {
            super(value);
            this.filterId = filterId;
        }

        @Override
        public ViewFilter.ID getFilterId() {
            return filterId;
        }
    }
}
