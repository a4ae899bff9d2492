package com.gallavio.client.source.media2;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;

import java.io.IOException;
import java.util.Map;

/**
 * MediaDataSource defines the core abstraction for querying multimedia content
 * stored in the metadata tables, applying filters and an ordering criterion.
 */
public interface MediaDataSource {

    /**
     * Executes a query on the data source, optionally restricted to a label, a folder,
     * an origin and a sub-filter.
     *
     * @return The cursor containing the result of the query.
     * @throws IOException If there is an I/O error during the query.
     */
    RecordCursor query(String[] projection, Map<String, String> selection, String sortOrder,
                                  Label label, FolderInfo folder, ServiceInfo origin, String filter, String filterSelectedType)
            throws IOException;


    /**
     * Executes a query that also applies the media type, favorite, name, exported, artist,
     * local, date range and uploaded filters.
     *
     * @return The cursor containing the result of the query.
     * @throws IOException If there is an I/O error during the query.
     */
    RecordCursor query(String[] projection, Map<String, String> selection, String sortOrder,
                                  Label label, FolderInfo folder, ServiceInfo origin, String filter, String filterSelectedType, String mediaType, boolean onlyFavorites, String name, boolean onlyExportedimage, String onlyArtist, boolean isolated, DateRange dateFilter, boolean onlyUploadedItems)
            throws IOException;



    /**
     * Gets the OrderingCriterion used to order the data returned by this source.
     *
     * @return The OrderingCriterion for this data source.
     */
    OrderingCriterion getOrdering();

    /**
     * Closes the underlying data source.
     *
     * @throws IOException If there is an error closing the source.
     */
    void close() throws IOException;
}
