package com.gallavio.client.controller;

import app.db.SourceContext;
import app.media.MediaTypePluginRegistry;
import com.gallavio.client.engine.ItemUploadStatusDispatcher;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.AggressiveItemRetriever;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.concurrent.Callable;

/**
 * Retrieves from the server the status of the items whose
 *   upload_content_status
 * is waiting for validation, and stores it locally.
 * The result tells whether any item is still waiting for validation.
 */
@Deprecated
public class ContentValidationTask implements Callable<Boolean> {

    private final SourceContext source;
    private final Controller controller;

    public ContentValidationTask(SourceContext source, Controller controller) {
        this.source = source;
        this.controller = controller;
    }

    protected SapiClient createApiClient() {
        return new SapiClient(controller.getConfiguration());
    }

    /**
     * Retrieves the upload status of an item from the server
     *
     * @return the upload status code
     */
    private long fetchRemoteStatus( StorageRecord item ) throws Exception {

        AppLogger.debug( "ContentValidationWithGetMediaApi", () -> "Retrieving remote status for item: " + item.getId() );

        try {
            String guid = item.getString(item.getColumnIndex( "guid" ));

            String mediaType = item.getString( item.getColumnIndex( "media_type" ) );
            String label = MediaTypePluginRegistry.getLabelForType( mediaType );

            ItemRetriever.ItemResult itemResult = new AggressiveItemRetriever(
                              createApiClient(), mediaType, label).getItem( guid );

            // A missing item or missing JSON is reported as status 4, so the caller treats the
            // item as still waiting for validation.
            if ( itemResult.item == null || itemResult.item.json == null ) {
                // No item data returned by the server
                return 4L;
            }

            String status = itemResult.item.json.optString( "status" );
            return toUploadStatus( status );

        } catch (SapiException e) {
            // Server error codes that map to an upload status are stored like normal statuses; any
            // unmapped code is rethrown to the caller.
            Long codeId = MediaMetadataUtils.getCodeId( e.getCode() );
            if ( codeId == null ) {
                // Rethrow exception since we do not know how to react
                throw e;
            } else {
                // Cast error code to an upload status code
                return codeId.longValue();
            }
        }
    }

    @Override
    public Boolean call() {
        boolean remoteError = false;
        RecordCursor iterator = queryItemsToValidate( source.getTable() );
        try {

            // A null cursor means the query failed; the loop then runs zero times and the method
            // returns false.
            while ( iterator != null && iterator.hasMoreElements() ) {

                StorageRecord item = iterator.nextElement();

                try {
                    // Retrieve remote status
                    long uploadStatus = fetchRemoteStatus( item );
                    // Store retrieved status
                    updateItemStatus( (Long) item.getId(), source, uploadStatus );

                    // Track if any item is still waiting for validation
                    if ( uploadStatus == 4L ) {
                        remoteError = true;
                    }
                } catch (Exception e) {
                    AppLogger.debug( "ContentValidationWithGetMediaApi", () -> "Failed to validate item: " + item.getId(), e );
                    remoteError = true;
                }
            }

        } catch (Exception e) {
            AppLogger.debug( "ContentValidationWithGetMediaApi", () -> "Failed to compute items to validate", e );
            remoteError = true;
        } finally {
            if ( iterator != null ) {
                iterator.close();
            }
        }
        return remoteError;
    }

    /**
     * Stores an item's status code and dispatches it
     */
    private void updateItemStatus( Long itemId, SourceContext source, long status ) {

        AppLogger.debug( "ContentValidationWithGetMediaApi", () -> "Updating item status: " + status );

        Table table = source.getTable();
        Table dataTable = source.getDataTable();
        SyncSource syncCondif = source.getSyncConfig();

        try {
            table.open();

            StorageRecord item = table.get( itemId );
            item.setValue( table.getColumnIndex( "upload_content_status" ), status );
            table.update( item );

        } catch ( Exception e ) {
            AppLogger.debug( "ContentValidationWithGetMediaApi", () -> "Cannot update item metadata", e );
        }

        ItemUploadStatusDispatcher uploadTracker = new ItemUploadStatusDispatcher();
        // The status is dispatched even when the local update failed.
        uploadTracker.dispatchStatus(itemId, status, table, dataTable, syncCondif);
    }

    /**
     * Maps SAPI status codes to upload status codes
     *
     * @param status
     *              item status code
     *
     * @return upload status code
     */
    private long toUploadStatus( String status ) {
        // An empty or null status is treated the same as "U", which maps to 2.
        if ( StringUtils.isBlank( status ) ) {
            return 2L;
        }
        if ( "U".equals( status ) ) {
            return 2L;
        }
        if ( "V".equals( status ) ) {
            return 4L;
        }
        if ( "C".equals( status ) ) {
            return 6L;
        }
        if ( "I".equals( status ) ) {
            return 5L;
        }
        // Any other letter throws; call() catches it for that item and goes on with the rest.
        throw new IllegalArgumentException( "Unknown status: " + status );
    }

    /**
     * Queries the entity store for items waiting for validation
     *
     * @return Iterator, or null if the query failed
     */
    private RecordCursor queryItemsToValidate( Table table ) {

        RecordFilter filter = table.newFilter();
        // This selects items whose upload_content_status matches 4, the same code that
        // fetchRemoteStatus returns for items still waiting.
        filter.addCondition( table.getColumnIndex( "upload_content_status" ), false,
                0, Long.valueOf(4L));
        RecordCursor iterator = null;
        try {
            table.open();
            iterator = table.query( filter );
        } catch (Exception e) {
            AppLogger.debug( "ContentValidationWithGetMediaApi",  () -> "Cannot query items to validate", e);
        }
        return iterator;
    }
}
