/*
 * Holds the settings of a media query: source, service, label, parent, grouping, sorting, query
 * text, filter and flags. Each can be set with a plain setter or with a chained with-method that
 * returns the same object. Subclasses supply createCursor, which turns a query object into a
 * record cursor, and convertItem, which turns one record into a MediaDataSource. A new query is
 * grouped by "NONE", has parent id -1 and has caching off; every other field starts as null or
 * false.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.storage.RecordCursor;

public abstract class SourceQuery {
    private FolderInfo source;
    private ServiceInfo service;
    private Label label;
    private String groupBy;
    private String sortBy;
    private String sortOrder;
    private DateRange dateRange;
    private String query;
    private Long parentId;
    private boolean includeShared;
    private boolean recursive;
    private String filter;
    private boolean ascending;
    private boolean cached;

    public SourceQuery() {
        this.groupBy = "NONE";
        this.parentId = -1l;
        this.cached = false;
    }

    /**
     * This sets the filter field, not the query text, together with the grouping.
     */
    public SourceQuery withFilterAndGroup(final String filter, final String groupBy) {
        setFilter(filter);
        setGroupBy(groupBy);
        return this;
    }

    public SourceQuery withLabel(final Label label) {
        setLabel(label);
        return this;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public FolderInfo getSource() {
        return source;
    }

    /**
     * This sets the query field, not the filter; filter changes only through setFilter or
     * withFilterAndGroup.
     */
    public SourceQuery withFilter(final String query) {
        setQuery(query);
        return this;
    }

    public SourceQuery withSortOrder(final String sortOrder) {
        setSortOrder(sortOrder);
        return this;
    }

    /**
     * The sort field and the sort order are kept separately; neither has a default, so both stay
     * null until set.
     */
    public SourceQuery withSortBy(final String sortBy) {
        setSortBy(sortBy);
        return this;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getFilter() {
        return filter;
    }

    public ServiceInfo getService() {
        return service;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isIncludeShared() {
        return includeShared;
    }

    public SourceQuery withSource(final FolderInfo source) {
        setSource(source);
        return this;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Long getParentId() {
        return parentId;
    }

    public Label getLabel() {
        return label;
    }

    public String getQuery() {
        return query;
    }

    public void setSource(FolderInfo source) {
        this.source = source;
    }

    public SourceQuery withService(final ServiceInfo selectedService) {
        setService(selectedService);
        return this;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setIncludeShared(boolean includeShared) {
        this.includeShared = includeShared;
    }

    /**
     * The chained setters change this object itself, so a query shared between callers sees each
     * caller's changes.
     */
    public SourceQuery withAscending(final boolean ascending) {
        setAscending(ascending);
        return this;
    }

    public SourceQuery withIncludeShared(final boolean includeShared) {
        setIncludeShared(includeShared);
        return this;
    }

    /**
     * Each subclass decides how one raw record becomes a MediaDataSource.
     */
    protected abstract MediaDataSource convertItem(Object record);

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setService(ServiceInfo service) {
        this.service = service;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SourceQuery withParentId(final Long parentId) {
        // A null parent becomes -1, the same value the constructor sets. setParentId stores null
        // as given, so getParentId can return null only after that call.
        setParentId(parentId == null ? Long.valueOf(-1) : parentId);
        return this;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * The subclass decides what the query object holds and builds the cursor from it.
     */
    public abstract RecordCursor createCursor(Object query);

    public void setQuery(String query) {
        this.query = query;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
