/*
 * Incoming share event whose no-argument constructor sets event type 1, while the four-argument
 * constructor only passes its arguments to SharedFromEvent.
 */
package com.altarel.IMP.medialibrary;

public class GroupSharedFromEvent extends SharedFromEvent {
    public GroupSharedFromEvent() {
        setEventType(1);
    }

    public GroupSharedFromEvent(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }
}
