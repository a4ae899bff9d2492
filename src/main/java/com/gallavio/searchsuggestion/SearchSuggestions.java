package com.gallavio.searchsuggestion;

/**
 * The search suggestions the platform offers (PlatformComponents.getSearchSuggestions).
 */
public interface SearchSuggestions {
}
