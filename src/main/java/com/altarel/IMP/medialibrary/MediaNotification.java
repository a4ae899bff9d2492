package com.altarel.IMP.medialibrary;

/**
 * Adds nothing to Notification and only passes the constructor arguments through.
 */
public class MediaNotification extends Notification {

    public MediaNotification(long j, boolean z, PropertyMap propertyMap, PropertySet propertySet) {
        super(j, z, propertyMap, propertySet);
    }
}
