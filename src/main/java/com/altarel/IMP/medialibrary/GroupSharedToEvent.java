/*
 * Outgoing share event whose no-argument constructor sets event type 1, while the four-argument
 * constructor only passes its arguments to SharedToEvent.
 */
package com.altarel.IMP.medialibrary;

public class GroupSharedToEvent extends SharedToEvent {
    public GroupSharedToEvent() {
        setEventType(1);
    }

    public GroupSharedToEvent(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }
}
