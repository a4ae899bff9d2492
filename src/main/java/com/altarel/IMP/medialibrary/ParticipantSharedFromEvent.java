package com.altarel.IMP.medialibrary;

public class ParticipantSharedFromEvent extends SharedFromEvent {
    /**
     * Event type 2 is set only by the no-argument constructor; the other constructor takes its
     * values from the property map.
     */
    public ParticipantSharedFromEvent() {
        setEventType(2);
    }

    public ParticipantSharedFromEvent(long j, boolean z, PropertyMap propertyMap, PropertySet propertySet) {
        super(j, z, propertyMap, propertySet);
    }
}
