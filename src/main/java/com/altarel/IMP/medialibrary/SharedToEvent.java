/*
 * Outgoing counterpart of SharedFromEvent, so isIncoming returns false. setItemsSharedTo feeds
 * getEntityId and setSharedTo feeds getEntityType through the inherited long property store.
 */
package com.altarel.IMP.medialibrary;

public abstract class SharedToEvent extends ShareEvent {

    public static final MediaProperty itemsSharedTo;
    public static final MediaProperty sharedTo;

    static {
        itemsSharedTo = new MediaProperty("ITEMSHAREDTO", 1L);
        sharedTo = new MediaProperty("SHAREDTO", 1L);
    }

    public SharedToEvent() {
    }

    public SharedToEvent(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }

    public void setSharedTo(long j) {
        setValueForLongProperty(sharedTo, j);
    }

    public void setItemsSharedTo(long j) {
        setValueForLongProperty(itemsSharedTo, j);
    }

    @Override
    public long getEntityId() {
        return getValueForLongProperty(itemsSharedTo);
    }

    @Override
    public long getEntityType() {
        return getValueForLongProperty(sharedTo);
    }

    @Override
    public boolean isIncoming() {
        return false;
    }
}
