package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.ItemFilter;
import com.gallavio.platform.PlatformLocator;

import app.db.SourceContext;

/**
 * Item player that skips the items it cannot play.
 */
public abstract class FilterableItemPlayer extends ItemPlayer {

    public FilterableItemPlayer(SourceContext refreshablePlugin, int status, Configuration configuration) {
        super(refreshablePlugin, status, configuration);
    }

    /**
     * True when the platform's item filter keeps out any of the given items.
     */
    protected boolean isFilteredOut(ItemLocation... items) {
        ItemFilter filter = PlatformLocator.getItemFilter();
        for (ItemLocation item : items) {
            if (!filter.accepts(item)) {
                return true;
            }
        }
        return false;
    }
}
