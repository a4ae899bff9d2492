/*
 * Creates a view filter for a given filter ID and value.
 */
package com.gallavio.client.source.filters;

public interface FilterFactory {

    ViewFilter createFilter(ViewFilter.ID filterID, Object value);

}
