/*
 * Group of media items marked as an album. Every constructor path ends in a super constructor
 * followed by setGroupType(2), and the group identifier is built from the persistent ID alone.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;

/**
 * A regular album. An AlbumGroup is a collection of MediaItem objects.
 */
public class AlbumGroup extends MediaItemGroup {
    public AlbumGroup() {
        this(null, null, true);
    }

    public  AlbumGroup(PropertyMap propertyMap, boolean copyMetaData) {
        this(null, propertyMap, copyMetaData);
    }

    public AlbumGroup(ArrayList<MediaItem> items, PropertyMap propertyMap) {
        this(items, propertyMap, true);
    }

    /**
     * The no-argument and property-map constructors pass null items here, and copyMetaData is true
     * wherever it is not given.
     */
    public  AlbumGroup(ArrayList<MediaItem> items, PropertyMap propertyMap, boolean copyMetaData) {
        super(items, propertyMap, copyMetaData);
        setGroupType(2);
    }
    public AlbumGroup(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
        setGroupType(2);
    }

    @Override
    public final boolean isAlbum() {
        return true;
    }

    @Override
    public String generateGroupPid(Object... args) {
        // String concatenation turns a null persistent ID into the text "null" after pid=.
        return "rltms://album/?pid=" + getPersistentID();
    }
}
