/*
 * Notification subclass that adds nothing but a four-argument constructor passing its arguments
 * straight to Notification.
 */
package com.altarel.IMP.medialibrary;

public class MediaNotification extends Notification {

    public MediaNotification(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }
}
