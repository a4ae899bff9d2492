/*
 * Holds the parameters of a media content query: type and device masks, inclusion flags, sorting,
 * paging and search text, plus a set of property predicates and a PropertySet. The copy
 * constructor duplicates every field, giving the predicate set and the property set new
 * containers, while sortDescriptor, group, device and extra stay shared with the source.
 * narrowedCopy builds on it to turn a query with source type 1 or 2 into one with source type 0
 * and a reduced media type mask.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.PropertySet;

import java.util.HashSet;
import java.util.Set;

/**
 * Most fields have getters but only some have setters, so the rest keep their constructor or
 * copied values.
 */
public final class MediaContentQueryDescriptor
{
    private MediaSortOption sortDescriptor;
    private boolean distinct;
    private int mediaTypes;
    private int deviceTypeMask;
    private HashSet<MediaPropertyPredicate> contentFlags;
    private int flagsExtra;
    private int groupingMode;
    private String sortKeyPath;
    private MediaItemGroup group;
    private Device device;
    private boolean includesHidden;
    private boolean includesCloud;
    private boolean includesAlbums;
    private boolean includesEmpty;
    private boolean includesLocal;
    private boolean includesSharing;
    private boolean excludesVirtual;
    private boolean includesDeleted;
    private boolean skipsDuplicates;
    private boolean ascending;
    private int rowLimit;
    private String searchText;
    private int mediaTypeMask;
    private int sourceType;
    private int maxCount;
    private int offset;
    private Object extra;
    private PropertySet properties;

    /**
     * Fields not set here keep Java defaults: false for includesAlbums, includesEmpty,
     * includesSharing, excludesVirtual, skipsDuplicates, ascending and distinct, 0 for maxCount,
     * and null for group, device, searchText, sortKeyPath and extra.
     */
    public MediaContentQueryDescriptor()
    {
        super();

        this.mediaTypes = 1;
        this.deviceTypeMask = 33795;
        // -1 has every bit set, so narrowedCopy's AND with a source mask leaves exactly that
        // source mask.
        this.mediaTypeMask = -1;
        this.groupingMode = 0;
        this.offset = 0;
        this.sourceType = 0;
        this.sortDescriptor = new MediaSortOption(0, false);
        this.contentFlags = new HashSet<MediaPropertyPredicate>();
        this.includesHidden = true;
        this.includesCloud = true;
        this.includesLocal = true;
        this.includesDeleted = false;
        this.flagsExtra = 0;
        // No setter changes rowLimit, so every instance keeps -1 and copies carry it over.
        this.rowLimit = -1;
        this.properties = new PropertySet();
    }

    public MediaContentQueryDescriptor(MediaContentQueryDescriptor other)
    {
        super();

        // copy fields

        this.extra = other.extra;
        this.mediaTypes = other.mediaTypes;
        this.deviceTypeMask = other.deviceTypeMask;
        this.mediaTypeMask = other.mediaTypeMask;
        this.offset = other.offset;
        this.groupingMode = other.groupingMode;
        this.sourceType = other.sourceType;
        // The sort option is shared by reference, so a copy and its source hold the same object.
        this.sortDescriptor = other.sortDescriptor;
        this.searchText = other.searchText;
        // A new set, so adding predicates to a copy leaves the source's set alone; the predicates
        // themselves are shared.
        this.contentFlags = new HashSet<MediaPropertyPredicate>(other.contentFlags);
        this.maxCount = other.maxCount;
        this.includesHidden = other.includesHidden;
        this.device = other.device;
        this.group = other.group;
        this.skipsDuplicates = other.skipsDuplicates;
        this.ascending = other.ascending;
        this.distinct = other.distinct;
        this.includesDeleted = other.includesDeleted;
        this.includesEmpty = other.includesEmpty;
        this.includesCloud = other.includesCloud;
        this.includesLocal = other.includesLocal;
        this.includesAlbums = other.includesAlbums;
        this.includesSharing = other.includesSharing;
        this.flagsExtra = other.flagsExtra;
        this.excludesVirtual = other.excludesVirtual;
        // The copy gets its own PropertySet built from the source's.
        this.properties = new PropertySet(other.properties);
        this.rowLimit = other.rowLimit;
        this.sortKeyPath = other.sortKeyPath;
    }

    /**
     * Only source types 1 and 2 change the masks; any other value gives a plain copy whose source
     * type is reset to 0.
     */
    public MediaContentQueryDescriptor narrowedCopy()
    {
        MediaContentQueryDescriptor copy = new MediaContentQueryDescriptor(this);

        // allTypes tests only bit 0 of mediaTypes.
        boolean allTypes = ((getMediaTypes() & 1) != 0);

        switch(sourceType)
        {
            case 1:
                // Example: mediaTypeMask -1 becomes 0xff00 here and 0x10000 for source type 2; a
                // mask of 0x00ff would become 0.
                copy.setMediaTypeMask(this.mediaTypeMask & 0xff00);
                if(allTypes)
                {
                    // ~0x1e clears bits 1 to 4 and keeps bit 0 and every bit above 4; mediaTypes
                    // 0x1f becomes 0x01, and 0x21 stays 0x21.
                    copy.setMediaTypes(this.mediaTypes & ~0x1e);
                }
                break;
            case 2:
                copy.setMediaTypeMask(this.mediaTypeMask & 0x10000);
                if(allTypes)
                {
                    copy.setMediaTypes(this.mediaTypes & ~0x1e);
                }
                break;
            default:
                break;
        }

        // Resetting the source type means narrowing the copy again hits the default case and
        // changes nothing.
        copy.setSourceType(0);

        return copy;
    }

    // ---------------------------------------------------------------------------
    // accessors
    // ---------------------------------------------------------------------------

    public MediaSortOption getSortDescriptor()
    {
        return sortDescriptor;
    }

    public boolean getDistinct()
    {
        return distinct;
    }

    public int getMediaTypes()
    {
        return mediaTypes;
    }

    public int getDeviceTypeMask()
    {
        return deviceTypeMask;
    }

    /**
     * Returns the internal set itself, so callers add or remove predicates on this descriptor
     * through it.
     */
    public Set<MediaPropertyPredicate> getContentFlags()
    {
        return contentFlags;
    }

    public int getFlagsExtra()
    {
        return flagsExtra;
    }

    public int getGroupingMode()
    {
        return groupingMode;
    }

    public String getSortKeyPath()
    {
        return sortKeyPath;
    }

    public MediaItemGroup getGroup()
    {
        return group;
    }

    public Device getDevice()
    {
        return device;
    }

    public boolean getIncludesHidden()
    {
        return includesHidden;
    }

    public boolean getIncludesCloud()
    {
        return includesCloud;
    }

    public boolean getIncludesLocal()
    {
        return includesLocal;
    }

    public boolean getIncludesAlbums()
    {
        return includesAlbums;
    }

    public boolean getIncludesEmpty()
    {
        return includesEmpty;
    }

    public boolean getIncludesSharing()
    {
        return includesSharing;
    }

    public boolean getExcludesVirtual()
    {
        return excludesVirtual;
    }

    public boolean getIncludesDeleted()
    {
        return includesDeleted;
    }

    public boolean getSkipsDuplicates()
    {
        return skipsDuplicates;
    }

    public boolean getAscending()
    {
        return ascending;
    }

    public int getRowLimit()
    {
        return rowLimit;
    }

    public String getSearchText()
    {
        return searchText;
    }

    public int getMediaTypeMask()
    {
        return mediaTypeMask;
    }

    public int getSourceType()
    {
        return sourceType;
    }

    public int getMaxCount()
    {
        return maxCount;
    }

    public int getOffset()
    {
        return offset;
    }

    public Object getExtra()
    {
        return extra;
    }

    /**
     * Returns the stored PropertySet itself, so changes through it affect this descriptor.
     */
    public PropertySet getProperties()
    {
        return properties;
    }

    // ---------------------------------------------------------------------------
    // modifiers
    // ---------------------------------------------------------------------------

    public void setDeviceTypeMask(int deviceTypeMask)
    {
        this.deviceTypeMask = deviceTypeMask;
    }

    public void setMediaTypeMask(int mediaTypeMask)
    {
        this.mediaTypeMask = mediaTypeMask;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public void setSkipsDuplicates(boolean skipsDuplicates)
    {
        this.skipsDuplicates = skipsDuplicates;
    }

    public void setIncludesHidden(boolean includesHidden)
    {
        this.includesHidden = includesHidden;
    }

    public void setIncludesCloud(boolean includesCloud)
    {
        this.includesCloud = includesCloud;
    }

    public void setIncludesSharing(boolean includesSharing)
    {
        this.includesSharing = includesSharing;
    }

    /**
     * Stores the reference as given; copies made earlier keep the old option.
     */
    public void setSortDescriptor(MediaSortOption descriptor)
    {
        sortDescriptor = descriptor;
    }

    public void setMediaTypes(int mediaTypes)
    {
        this.mediaTypes = mediaTypes;
    }

    /**
     * Only values 1 and 2 make narrowedCopy change the masks.
     */
    public void setSourceType(int type)
    {
        sourceType = type;
    }

    /**
     * Stores a new PropertySet built from the argument, unlike getProperties, which hands out the
     * stored one.
     */
    public void setProperties(PropertySet properties)
    {
        this.properties = new PropertySet(properties);
    }

    public void setExcludesVirtual(boolean excludesVirtual)
    {
        this.excludesVirtual = excludesVirtual;
    }

    public void setExtra(Object extra)
    {
        this.extra = extra;
    }
}
