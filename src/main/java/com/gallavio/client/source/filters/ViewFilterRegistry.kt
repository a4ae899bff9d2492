/*
 * Keeps view filters in a concurrent map keyed by filter ID, so registering a filter with an ID
 * already in use replaces the earlier filter.
 */
package com.gallavio.client.source.filters

import com.gallavio.client.source.filters.ViewFilter.ID
import java.util.concurrent.ConcurrentHashMap

class ViewFilterRegistry {
    private val filters = ConcurrentHashMap<ID, ViewFilter<*>>()
    fun <FilterType> register(filter: ViewFilter<FilterType>?) {
        if (filter == null) return
        val id = filter.getFilterId()
        filters[id] = filter
    }

    /**
     * Because of erasure the cast only checks for ViewFilter, not the type argument; null is
     * returned if the ID is absent.
     */
    fun <FilterType> find(id: ID): ViewFilter<FilterType>? =
        filters[id] as? ViewFilter<FilterType>

    fun unregister(id: ID) {
        filters.remove(id)
    }

    fun <FilterType> getValue(id: ID): FilterType? =
        find<FilterType>(id)?.value

    /**
     * Returns the first active filter in the map's unspecified iteration order, so when several
     * are active any one of them may come back.
     */
    fun findEnabled(): ViewFilter<*>? {
        for (handler in filters.values) {
            if (handler.active) {
                return handler
            }
        }
        return null
    }

    fun disableAll() {
        for (handler in filters.values) {
            handler.setActive(false)
        }
    }

    fun clear() {
        filters.clear()
    }
}
