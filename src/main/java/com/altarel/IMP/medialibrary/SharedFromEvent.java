/*
 * Abstract share event for incoming shares, so isIncoming returns true. It keeps two long
 * properties in the inherited property store: setItemsSharedFrom feeds getEntityId and
 * setSharedFrom feeds getEntityType.
 */
package com.altarel.IMP.medialibrary;

public abstract class SharedFromEvent extends ShareEvent {

    public static final MediaProperty itemsSharedFrom;
    public static final MediaProperty sharedFrom;

    static {
        itemsSharedFrom = new MediaProperty("ITEMSSHAREDFROM", 1L);
        sharedFrom = new MediaProperty("SHAREDFROM", 1L);
    }

    public SharedFromEvent() {
    }

    public SharedFromEvent(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }

    public void setSharedFrom(long j) {
        setValueForLongProperty(sharedFrom, j);
    }

    public void setItemsSharedFrom(long j) {
        setValueForLongProperty(itemsSharedFrom, j);
    }

    @Override
    public long getEntityId() {
        return getValueForLongProperty(itemsSharedFrom);
    }

    @Override
    public long getEntityType() {
        return getValueForLongProperty(sharedFrom);
    }

    @Override
    public boolean isIncoming() {
        return true;
    }
}
