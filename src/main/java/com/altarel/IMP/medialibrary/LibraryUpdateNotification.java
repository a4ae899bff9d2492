package com.altarel.IMP.medialibrary;

/**
 * Has no behaviour of its own; it differs from LibraryChangeNotification only by type.
 */
public class LibraryUpdateNotification extends Notification {
    public LibraryUpdateNotification(long objectID, boolean propertySetChanged,
                                     PropertyMap properties, PropertySet propertySet) {
        super(objectID, propertySetChanged, properties, propertySet);
    }
}
