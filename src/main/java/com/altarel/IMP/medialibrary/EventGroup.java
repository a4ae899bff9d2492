/*
 * Group of media items tagged as an event. Each constructor ends by calling setGroupType(4); the
 * no-argument and property-map forms pass null items, and isEventGroup is fixed to true for this
 * class and its subclasses.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;

/**
 * An EventGroup is a collection of MediaItem objects.
 */
public class EventGroup extends MediaItemGroup {

    public EventGroup() {
        this(null, null, true);
    }

    public  EventGroup(PropertyMap propertyMap, boolean copyMetaData) {
        this(null, propertyMap, copyMetaData);
    }

    public  EventGroup(ArrayList<MediaItem> items, PropertyMap propertyMap, boolean copyMetaData) {
        super(items, propertyMap, copyMetaData);
        setGroupType(4);
    }

    public  EventGroup(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
        setGroupType(4);
    }

    @Override
    public final boolean isEventGroup() {
        return true;
    }
}
