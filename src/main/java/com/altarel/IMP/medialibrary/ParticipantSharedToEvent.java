/*
 * Outgoing share event like GroupSharedToEvent, except its no-argument constructor sets event type
 * 2; the four-argument constructor only forwards to SharedToEvent.
 */
package com.altarel.IMP.medialibrary;

public class ParticipantSharedToEvent extends SharedToEvent {
    public ParticipantSharedToEvent() {
        setEventType(2);
    }

    public ParticipantSharedToEvent(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }
}
