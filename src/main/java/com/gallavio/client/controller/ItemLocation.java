/*
 * Keeps a cached storage record for one item id in its source's table, plus a FileLocation built
 * from that record, and rebuilds both lazily. getTuple loads the record and then builds the
 * location, and getLocation builds it while only the placeholder defaultLocation is set.
 * refreshUrls asks the source's ItemMetadataRefresher for a new PlaybackUrl and rebuilds the
 * location with it. When no url is passed, the transcoded url is carried over from the current
 * location.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;

import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;
import com.gallavio.util.FileTupleBuilder;

/**
 * Gives access to the location of an item. Caches the item's tuple and
 * its location and refreshes them as needed.
 */
public class ItemLocation {

    /**
     * Shared instance with no id or source; resetLocationTuple compares against it by identity, so
     * it never looks up a record.
     */
    public static final ItemLocation EMPTY = new ItemLocation(null, null);

    private Table table;

    private final ItemMetadataRefresher metadataRefresher;

    public abstract class BaseLocation extends FileLocation {

        public BaseLocation(String thumb, String full, String downloadUrl, long fileSize) {
            super(thumb, full, downloadUrl, fileSize);
            // Binds the location to the enclosing source; for defaultLocation this runs during
            // field initialization, before the constructor assigns source.
            setItem(source);
        }
    }

    protected class DefaultLocation extends BaseLocation {

        public DefaultLocation(String thumb, String full, String downloadUrl, Long fileSize) {
            super(thumb, full, downloadUrl, fileSize);
        }
    }

    /**
     * Placeholder with size -1; getLocation checks for it by identity to know that no location has
     * been built yet.
     */
    public final DefaultLocation defaultLocation = new DefaultLocation (null, null, null, -1L);
    
    private Long itemId;
    private SourceContext source;
    private StorageRecord tuple = null;

    private FileLocation location = defaultLocation;

    private PlaybackUrl xcodedUrl = null;

    public ItemLocation(Long itemId, SourceContext source) {
        this.itemId = itemId;
        this.source = source;

        // The refresher exists only when the source's sync config implements
        // ItemMetadataRefresher; otherwise refreshUrls only logs an error.
        if(source != null && source.getSyncConfig() instanceof ItemMetadataRefresher) {
            metadataRefresher = (ItemMetadataRefresher) source.getSyncConfig();
        } else {
            metadataRefresher = null;
        }
    }

    private Table getTable() {
        // Cached on first use; isMissingGuid reads the field directly, so it depends on
        // resetLocationTuple having run this first.
        if(table == null) {
            table = source.getTable();
        }
        return table;
    }


    public Long getItemId() {
        return itemId;
    }

    public SourceContext getSource() {
        return source;
    }

    public StorageRecord getTuple() {
        // Loads the record, then builds the location; refreshLocation calls getTuple again, which
        // returns at once because tuple is now set. If no record is found, tuple stays null and
        // the next call tries again.
        if(tuple == null) {
            resetLocationTuple();
            if(tuple != null) {
                refreshLocation(null);
            }
        }
        return tuple;
    }

    public boolean isAvailable() {
        // For a BaseSyncSource, the location also has to pass isRefreshAllowed, which can build it
        // through getLocation.
        return (source instanceof BaseSyncSource)
                ? source != null && ((BaseSyncSource) source).isRefreshAllowed(getLocation())
                : source != null;
    }

    /**
     * Reloads the tuple and then rebuilds the location from it, keeping the
     * current transcoded url.
     */
    public void resetLocation() {
        resetLocationTuple();
        refreshLocation(null);
    }

    /**
     * Asks the metadata refresher for a new playback url of the item and
     * rebuilds the location with it. Nothing is done for deleted items.
     */
    public void refreshUrls () {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("ItemLocation", "Refreshing urls from server for item " + toString());
        }
        
        if (metadataRefresher != null) {
            // Only records that are not deleted and have no guid value get a new url; all others
            // keep theirs.
            if(!FileTupleBuilder.isDeleted(getTuple())) {
                if(isMissingGuid(getTuple())) {
                    // The new url goes into xcodedUrl so resolveMime can use its mime type, and it
                    // is passed on so it replaces the current transcoding.
                    xcodedUrl = metadataRefresher.getItemController(getTuple());
                    AppLogger.debug("ItemLocation", "xcoded is " + xcodedUrl);
                    resetLocationTuple();
                    refreshLocation(xcodedUrl);
                }
            }
        } else {
            AppLogger.error("ItemLocation", "null itemmetadatarefreher, unable to refresh metadata");
        }
    }
    
    protected void resetLocationTuple() {
        if (this == EMPTY) {
            tuple = null;
        } else {
            tuple = MediaMetadataUtils.findItem(itemId, getTable());
        }
    }

    @Override
    public String toString() {
        return new StringBuffer()
            .append(" id:        ").append(getItemId()).append('\n')
            .append(" full item: ").append(location).append('\n')
            .toString();
    }

    private boolean isMissingGuid(StorageRecord tuple) {
        return !tuple.hasValue(table.getColumnIndex("guid"));
    }

    public void setLocation (FileLocation location) {
        this.location = location;
    }

    public FileLocation getLocation() {
        if(location == defaultLocation) {
            refreshLocation(null);
        }
        return location;
    }

    /**
     * Rebuilds the location from the tuple.
     *
     * @param newXcoded the transcoded url to use, or null to keep the current one
     */
    protected void refreshLocation(PlaybackUrl newXcoded) {
        StorageRecord tup = this.getTuple();

        if(tup == null) {
            return;
        }
        
        if(newXcoded == null) {
            // Null means keep: the transcoding of the location about to be replaced is carried
            // over.
            newXcoded = location.transcoding;
            AppLogger.debug("ItemLocation", "Keeping current xcoded");
        }

        if(AppLogger.isLoggable(2)) {
            AppLogger.debug("ItemLocation", "refreshLocationsFromTuple with xcoded = " + location.transcoding);
        }

        String mediaMimeType = resolveMime(tup);
        // A new FileLocation is built on every call, so a caller holding the previous one keeps
        // the old values.
        FileLocation newLocation = FileLocation.fromRecord(tup);
        newLocation.setTranscoding(newXcoded);
        newLocation.setMimeType(mediaMimeType);
        newLocation.setItem(source);

        this.setLocation(newLocation);
    }

    private String resolveMime(StorageRecord tup) {
        // Uses the record's mime column; if that is null, it falls back to the mime of the last
        // url from refreshUrls, or returns null when that url has no usable mime.
        String mediaMimeType = tup.getString(tup.getColumnIndex("mime"));
        if (mediaMimeType == null) {
            PlaybackUrl xcoded = this.xcodedUrl;
            if (xcoded != null) {
                mediaMimeType = xcoded.getValidMimeType();
            }
        }
        return mediaMimeType;
    }

}
