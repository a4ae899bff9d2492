/*
 * Pairs a numeric sort type with a direction and turns it into a SortDescriptor. The type picks a
 * media property through one of two switch tables, the primary one and the alternate one, which
 * agree on every type except 5 and 7. Both fields are final, and equals and hashCode compare both
 * of them.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.SortDescriptor;

/**
 * Encapsulates a single sort operation.
 */
public final class MediaSortOption {
    /**
     * The constructor accepts any int, and sortType is only checked when a property is resolved,
     * so a value outside 0 to 8 fails later with IllegalArgumentException.
     */
    private final int sortType;
    private final boolean ascending;

    public MediaSortOption(int sortType, boolean ascending) {
        this.sortType = sortType;
        this.ascending = ascending;
    }

    /**
     * Returns null for type 2 because resolveProperty gives no property for it; any other
     * out-of-range type throws from resolveProperty instead of returning null.
     */
    public SortDescriptor createDescriptor() {
        MediaProperty property = resolveProperty();
        if (property != null) {
            return new SortDescriptor(property, ascending);
        }

        return null;
    }

    public MediaProperty resolveProperty() {
        switch (sortType) {
            case 0:
                return MediaEntity.PROPERTY_RELEASE_DATE;

            case 1:
                return MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE;

            case 2:
                return null;

            case 3:
                return MediaEntity.PROPERTY_TITLE;

            case 4:
                return MediaEntity.PROPERTY_LOCATION_NAME;

            case 5:
                return MediaItemGroup.PROPERTY_ITEM_COUNT;

            case 6:
                return MediaEntity.PROPERTY_LAST_MODIFICATION_DATE;

            case 7:
                return MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE;

            case 8:
                return MediaEntity.PROPERTY_TITLE_NORMALIZED;

            default:
                throw new IllegalArgumentException();
        }
    }

    public SortDescriptor createAlternateDescriptor() {
        MediaProperty property = resolveAlternateProperty();
        if (property != null) {
            return new SortDescriptor(property, ascending);
        }

        return null;
    }

    /**
     * Gives the same property as resolveProperty except for two types: type 5 gives
     * MediaItem.fileSize instead of the item count, and type 7 gives MediaItem.artistId instead of
     * the library insertion date.
     */
    public MediaProperty resolveAlternateProperty() {
        switch (sortType) {
            case 0:
                return MediaEntity.PROPERTY_RELEASE_DATE;

            case 1:
                return MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE;

            case 2:
                return null;

            case 3:
                return MediaEntity.PROPERTY_TITLE;

            case 4:
                return MediaEntity.PROPERTY_LOCATION_NAME;

            case 5:
                return MediaItem.fileSize;

            case 6:
                return MediaEntity.PROPERTY_LAST_MODIFICATION_DATE;

            case 7:
                return MediaItem.artistId;

            case 8:
                return MediaEntity.PROPERTY_TITLE_NORMALIZED;

            default:
                throw new IllegalArgumentException();
        }
    }

    public int getSortType() {
        return sortType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (o instanceof MediaSortOption) {
            MediaSortOption sortOption = (MediaSortOption) o;
            return sortOption.ascending == ascending && sortOption.sortType == sortType;
        }
        return false;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public int hashCode() {
        // Mixes the direction the way Boolean.hashCode does, with 1231 for true and 1237 for
        // false. For an ascending option of type 0, the hash is 31*1+1231 = 1262, then 31*1262+0 =
        // 39122.
        int hash = 1;
        hash = 31 * hash + (ascending ? 1231 : 1237);
        return 31 * hash + sortType;

    }
}
