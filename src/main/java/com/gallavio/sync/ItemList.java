package com.gallavio.sync;

import app.sync.props.ContentRef;

import java.util.Vector;

/**
 * A filter of a sync message (app.sync.props.SyncMessage): the items of the given content whose
 * properties match the given property filters.
 */
public class ItemList {

    private ContentRef contentRef;
    private Vector properties;

    public ItemList() {}

    public ContentRef getContentRef() {
        return contentRef;
    }

    public void setContentRef(ContentRef contentRef) {
        this.contentRef = contentRef;
    }

    public Vector getProperties() {
        return properties;
    }

    public void setProperties(Vector properties) {
        this.properties = properties;
    }
}
