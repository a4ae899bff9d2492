package com.altarel.IMP.medialibrary;

/**
 * Has no behaviour of its own; the type alone tells it apart from other notifications.
 */
public class LibraryChangeNotification extends Notification {
    public LibraryChangeNotification(long objectID, boolean propertySetChanged,
                                     PropertyMap properties, PropertySet propertySet) {
        super(objectID, propertySetChanged, properties, propertySet);
    }
}
