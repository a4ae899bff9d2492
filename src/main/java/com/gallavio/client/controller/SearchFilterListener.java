package com.gallavio.client.controller;

/**
 * Mixin interface that provides a "set search filter" operation
 * Usually means that the content in the view will be filerted based on the given seach string
 */
public interface SearchFilterListener {
    /**
     * Called with the new search string; the content shown is filtered by it.
     */
    void setSearchFilter(String filter);
}
