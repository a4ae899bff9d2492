package com.altarel.IMP.medialibrary;

public class GroupSharedFromEvent extends SharedFromEvent {
    /**
     * Event type 1 is set only here; the other constructor relies on the map.
     */
    public GroupSharedFromEvent() {
        setEventType(1);
    }

    public GroupSharedFromEvent(long j, boolean z, PropertyMap propertyMap, PropertySet propertySet) {
        super(j, z, propertyMap, propertySet);
    }
}
