package com.gallavio.searchsuggestion;

/**
 * Search suggestions read from a local store.
 */
public interface SearchRepository extends SearchSuggestions {
}
