/*
 * A Notification subtype with no behaviour of its own: its constructor passes all four arguments
 * unchanged to Notification.
 */
package com.altarel.IMP.medialibrary;

public class LibraryUpdateNotification extends Notification {
    public LibraryUpdateNotification(long objectId, boolean isFault,
                                     PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }
}
