/*
 * Incoming share event like GroupSharedFromEvent, except its no-argument constructor sets event
 * type 2; the four-argument constructor only forwards to SharedFromEvent.
 */
package com.altarel.IMP.medialibrary;

public class ParticipantSharedFromEvent extends SharedFromEvent {
    public ParticipantSharedFromEvent() {
        setEventType(2);
    }

    public ParticipantSharedFromEvent(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }
}
