package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;

import app.db.SourceContext;

/**
 * Item player that skips the items it cannot play.
 */
public abstract class FilterableItemPlayer extends ItemPlayer {

    public FilterableItemPlayer(SourceContext refreshablePlugin, int status, Configuration configuration) {
        super(refreshablePlugin, status, configuration);
    }

    /**
     * True when this player cannot play the given items.
     */
    protected boolean isFilteredOut(ItemLocation... items) {
        return !canPlay(items);
    }
}
